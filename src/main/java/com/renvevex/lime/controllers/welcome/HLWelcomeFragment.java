/*
 * Runs the welcome screen: a sign-in card, a sign-up card and a progress overlay that replaces
 * whichever card is current. Sign-in has two steps. The first tap posts the typed email to a
 * federation endpoint. A "password" answer reveals the password field, and an "oauth2" answer
 * opens a browser URL whose state carries a random k stored in preferences; decodeOauthReturn
 * later checks that k before exchanging the token. Sign-up validates the fields, attaches avatar
 * bytes saved to the private file "avatarImage" after a camera or gallery pick, and calls
 * createUser. Results go to WelcomeActivity callbacks, and signInShowing and signingIn, saved
 * across recreation, decide which card showProgress fades.
 */
package com.renvevex.lime.controllers.welcome;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.HLAuthenticationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class HLWelcomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys shared by onSaveInstanceState and onCreateView; the card flag uses the literal
     * key "signin_signup" instead of a field.
     */
    private String SAVEDSTATE_SIGNING_IN = "savedstate_signing_in";
    private String SAVEDSTATE_SIGNUP_AVATAR = "savedstate_signup_avatar";

    /**
     * Set only by checkLoginType's response. setupViews reads it to decide whether the password
     * field and forgot-password button start visible; starting false means a fresh screen asks for
     * the identity first.
     */
    private boolean usePasswordLogin = false;

    /**
     * Mirrors the last showProgress argument. onBackPressed refuses back while it is true, and it
     * is saved so a recreated view can show the overlay again.
     */
    private boolean signingIn = false;

    private Button signInBtn, signUpBtn, registerBtn;

    //SignIn Views
    private EditText signInEmailOrUsernameTxt;
    private TextInputLayout signInEmailOrUsernameTxtInputLayout;
    private EditText signInPasswordTxt;
    private TextInputLayout signInPasswordTxtInputLayout;
    private RelativeLayout signInLayout;
    private Button forgotPassBtn;
    private View guideTextLayout;
    private View enterpriseGuideText;

    //Sign Up Views
    private View signUpLayout;
    private EditText signUpFullNameTxt;
    private TextInputLayout signUpFullNameTxtInputLayout;
    private EditText signUpEmailTxt;
    private TextInputLayout signUpEmailTxtInputLayout;
    private EditText signUpPasswordTxt;
    private TextInputLayout signUpPasswordTxtInputLayout;
    private EditText signUpConfirmPasswordTxt;
    private TextInputLayout signUpConfirmPasswordTxtInputLayout;
    private ImageView signUpAvatarImageView;
    private TextView passwordPolicy;
    private TextView freeTrialDescription;
    private TextView appUseDescription;
    private TextView enterpriseAccountRegistrationSuggestion;
    /**
     * Byte length of the JPEG held in the "avatarImage" file. Zero means no avatar has been
     * picked. It sizes the read buffer in readAvatarFromFile and signUp and doubles as the
     * saved-state marker that an avatar exists.
     */
    private int avatarSize;

    //Progress Views
    private TextView progressLabelTxt;
    private RelativeLayout welcomeProgressLayout;

    private EditText dockerHostTxt;
    private EditText dockerHostPortTxt;

    /**
     * True while the sign-in card is the current one. switchCards flips it when the animation
     * starts, not when it ends.
     */
    private boolean signInShowing = true;

    /**
     * A fresh watcher is built in each onResume and removed in onPause, so at most one is attached
     * at a time.
     */
    private TextWatcher textWatcher;

    /**
     * Camera output target. It is created in startCameraActivityForResult and read back in
     * onActivityResult for request code 200.
     */
    private File avatarFile = null;

    private InputMethodManager inputManager;

    /**
     * Created lazily by the first checkLoginType call, reused afterwards, and stopped and cleared
     * in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for hiding the soft keyboard once a sign-in or sign-up is submitted.
        inputManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Method used to process the oauth2 redirect from the user's browser
     * @param uri contains the parameters from the redirect
     */
    void decodeOauthReturn(Uri uri) {

        // The overlay goes up before parsing. The error branch and the k-mismatch branch take it
        // down again, while the token branch leaves it up for the WelcomeActivity callbacks.
        showProgress(true);

        String token = uri.getQueryParameter("token");
        String refresh = uri.getQueryParameter("refresh");
        String state = uri.getQueryParameter("state");

        try {
            if (uri.getQueryParameter("error") != null) {
                // The server's numeric "code" parameter is mapped to a message through
                // BallyhooExceptionDB.lookup and shown under the tag "oauth error".
                int errorCode = Integer.parseInt(uri.getQueryParameter("code"));
                ((WelcomeActivity) requireActivity()).alertDialog(R.string.ALERT_ERROR_HEADING, BallyhooExceptionDB.lookup(errorCode), "oauth error");
                showProgress(false);
            }
            else {
                // We need to jump through a few hoops to verify that the k parameter we passed in is the same that came back to us
                JSONObject stateJson = new JSONObject(new String(Base64.decode(state, Base64.URL_SAFE | Base64.NO_WRAP)));
                String k = stateJson.getString("k");
                String kCheck = SharedPrefsUtil.Companion.readSharedSetting(requireContext(), "pref_oauth_k_value", "");
                // The token is exchanged only when the k echoed in state equals the value
                // checkLoginType stored before opening the browser. On a mismatch the overlay is
                // hidden and no message is shown.
                if (TextUtils.equals(k, kCheck)) {
                    // On success the authenticated user goes to
                    // WelcomeActivity.onAuthenticationSuccess; on failure the throwable goes to
                    // onAuthenticationFailed.
                    HLClient.getInstance().authenticateOauthToken(token, refresh)
                            .then(hlAuthenticatedUser -> ((WelcomeActivity) requireActivity()).onAuthenticationSuccess(hlAuthenticatedUser),
                                  e -> ((WelcomeActivity) requireActivity()).onAuthenticationFailed(e));
                }
                else {
                    showProgress(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.hl_welcome_fragment_layout, container, false);
        setupViews(root);

        // The fragment instance survives configuration changes, so fields such as
        // usePasswordLogin, avatarFile and requestQueue keep their values while only the views are
        // rebuilt.
        setRetainInstance(true);

        // setupViews already ran, but its visibility updates are posted runnables, so they read
        // the signInShowing value restored here.
        if (savedInstanceState != null) {
            signInShowing = savedInstanceState.getBoolean("signin_signup");
            signingIn = savedInstanceState.getBoolean(SAVEDSTATE_SIGNING_IN);
        }

        // The null guard matters because setSelection below uses the length.
        String username = SharedPrefsUtil.Companion.readSharedSetting(requireContext(), "pref_username", "");
        if(username == null)
            username = "";

        String password = SharedPrefsUtil.Companion.readSharedSetting(requireContext(), "pref_password", "");

        if (savedInstanceState != null)  {
            // A positive size means an avatar was written before recreation. The bytes are decoded
            // again from "avatarImage" and shown without asking the user to pick again.
            avatarSize = savedInstanceState.getInt(SAVEDSTATE_SIGNUP_AVATAR, 0);
            if(avatarSize > 0) {
                Bitmap b = readAvatarFromFile(avatarSize);
                showSignUpAvatar(b);
            }
        }
        else {
            // Prefill happens only on a fresh start. The cursor goes to the end: for "alice" the
            // selection becomes 5.
            signInEmailOrUsernameTxt.setText(username);
            signInEmailOrUsernameTxt.setSelection(username.length());
            signInPasswordTxt.setText(password);
        }

        // Clears any Docker Ballyhoo Host override stored in the settings
        clearDockerSettings(null);

        return root;
    }

    private void setupViews(@NonNull View root) {

        // r stays null when getResources throws on a detached fragment. The app-name templated
        // texts below are then skipped and keep their layout defaults.
        Resources r = null;
        try {
            r = getResources();
        }
        catch (Exception e) {
            Timber.e(e, "activity was null");
        }

        signInBtn = root.findViewById(R.id.signin_button);
        signUpBtn = root.findViewById(R.id.signup_button);

        registerBtn = root.findViewById(R.id.register_btn);
        // OR-ing the underline flag into the current flags keeps any paint flags already set.
        registerBtn.setPaintFlags(registerBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if (r != null) {
            registerBtn.setText(r.getString(R.string.register, ThemeManager.getInstance().getAppName(getContext())));
        }

        registerBtn.setOnClickListener(this);
        signInBtn.setOnClickListener(this);
        signUpBtn.setOnClickListener(this);
        // A tap on the avatar area goes through onClick to selectImage.
        root.findViewById(R.id.avatar_layout).setOnClickListener(this);

        signInLayout = root.findViewById(R.id.signin_layout);
        signUpLayout = root.findViewById(R.id.signup_layout);
        guideTextLayout = root.findViewById(R.id.guide_text_layout);
        enterpriseGuideText = root.findViewById(R.id.enterprise_accounts_guide);

        // Posting defers these changes until the view is attached. They therefore run after the
        // rest of setupViews and after the state restore in onCreateView.
        signInLayout.post(() -> {
            signInLayout.setVisibility(signInShowing ? View.VISIBLE : View.GONE);
            registerBtn.setVisibility(signInShowing ? View.VISIBLE : View.GONE);
            guideTextLayout.setVisibility(signInShowing ? View.VISIBLE : View.GONE);
            // Enterprise guide text is hidden on both cards.
            enterpriseGuideText.setVisibility(View.GONE);

            if (signInShowing) {
                signInLayout.requestFocus();
            }
        });

        signUpLayout.post(() -> {
            signUpLayout.setVisibility(signInShowing ? View.GONE : View.VISIBLE);

            if (!signInShowing) {
                signUpLayout.requestFocus();
            }
        });


        forgotPassBtn = root.findViewById(R.id.signin_forgot_pass_btn);

        //SignIn Views

        signInPasswordTxt = root.findViewById(R.id.signin_password_txt);
        signInEmailOrUsernameTxtInputLayout = root.findViewById(R.id.signin_email_or_username_layout);
        signInPasswordTxtInputLayout = root.findViewById(R.id.signin_password_layout);

        signInEmailOrUsernameTxt = root.findViewById(R.id.signin_email_or_username_txt);
        signInEmailOrUsernameTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With the password field hidden, IME "next" acts like a tap on the sign-in
                // button, which triggers checkLoginType. With it visible, the action is consumed
                // so focus stays put.
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    if(signInPasswordTxtInputLayout.getVisibility() == View.VISIBLE) {
                        // Don't try to advance to the next control
                        return true;
                    }

                    // call the listener for the sign in button
                    HLWelcomeFragment.this.onClick(signInBtn);
                }

                // Returning false lets the default IME handling run as well.
                return false;
            }
        });

        //Sign Up Views
        signUpFullNameTxt = root.findViewById(R.id.signup_fullname_txt);
        signUpFullNameTxtInputLayout = root.findViewById(R.id.signup_fullname_layout);
        signUpEmailTxt = root.findViewById(R.id.signup_email_txt);
        signUpEmailTxtInputLayout = root.findViewById(R.id.signup_email_layout);
        signUpPasswordTxt = root.findViewById(R.id.signup_password_txt);
        signUpPasswordTxtInputLayout = root.findViewById(R.id.signup_password_layout);
        signUpConfirmPasswordTxt = root.findViewById(R.id.signup_confirm_password_txt);
        signUpConfirmPasswordTxtInputLayout = root.findViewById(R.id.signup_confirm_password_layout);
        signUpAvatarImageView = root.findViewById(R.id.avatar_img);
        passwordPolicy = root.findViewById(R.id.password_policy_description);
        freeTrialDescription = root.findViewById(R.id.free_trial_description);
        appUseDescription = root.findViewById(R.id.app_use_description);
        enterpriseAccountRegistrationSuggestion = root.findViewById(R.id.enterprise_account_registration_suggestion);

        if (r != null) {
            freeTrialDescription.setText(r.getString(R.string.free_trial_description, ThemeManager.getInstance().getAppName(getContext())));
            appUseDescription.setText(r.getString(R.string.app_use_description, ThemeManager.getInstance().getAppName(getContext())));
            enterpriseAccountRegistrationSuggestion.setText(r.getString(R.string.enterprise_account_registration_suggestion, ThemeManager.getInstance().getAppName(getContext())));
        }

        //Progress views
        progressLabelTxt = root.findViewById(R.id.signin_progress_text);
        welcomeProgressLayout = root.findViewById(R.id.welcome_progress_layout);

        // Focus order and password visibility follow usePasswordLogin. INVISIBLE rather than GONE
        // keeps the field's space reserved, so revealing it does not shift the layout.
        signInEmailOrUsernameTxt.setNextFocusDownId(usePasswordLogin ? signInPasswordTxtInputLayout.getId() : signInBtn.getId());
        signInPasswordTxtInputLayout.setVisibility(usePasswordLogin ? View.VISIBLE : View.INVISIBLE);
        forgotPassBtn.setVisibility(usePasswordLogin ? View.VISIBLE : View.INVISIBLE);

        // A retained instance that was mid sign-in puts the overlay straight back on the new
        // views.
        if (signingIn) {
            showProgress(true);
        }

        // Opens the forgot-password URL from resources in a custom tab; nothing happens if the
        // fragment is detached.
        forgotPassBtn.setOnClickListener(v -> {
            Activity activity = getActivity();

            if (activity != null) {
                Util.openCustomTab(activity, activity.getResources().getString(R.string.FORGET_PASS_URL));
            }
        });

        // The GO action on the password field submits directly and consumes the event.
        signInPasswordTxt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                signIn(v);
                return true;
            }

            return false;
        });

        // Runs before the posted runnable above, which later sets the register button's visibility
        // from signInShowing.
        registerBtn.setVisibility(View.INVISIBLE);

        enterpriseGuideText.setVisibility(View.GONE);
    }

    /**
     * This Method clears the Docker Ballyhoo Host Preference in Setting
     * @param v - not required
     */
    public void clearDockerSettings(View v) {
        // Removes both the host and the port keys. onCreateView calls this on every view creation,
        // so an override from an earlier run does not carry over.
        SharedPrefsUtil.Companion.wipeSharedSetting(requireContext(), "hl.ballyhoo_host");
        SharedPrefsUtil.Companion.wipeSharedSetting(requireContext(), "hl.ballyhoo_host_port");
    }

    /**
     * This Method sets the Docker Ballyhoo Host Preference in Setting
     * @param v - not required
     */
    public void setDockerSettings(View v) {
        // Both host and port must be non-empty. The port is stored as an int, and then the current
        // client is shut down and a full client started again.
        if(!TextUtils.isEmpty(dockerHostTxt.getText().toString())
                && !TextUtils.isEmpty(dockerHostPortTxt.getText().toString())) {
            SharedPrefsUtil.Companion.saveSharedSetting(requireContext(), "hl.ballyhoo_host", dockerHostTxt.getText().toString());
            SharedPrefsUtil.Companion.saveSharedSetting(requireContext(), "hl.ballyhoo_host_port", Integer.parseInt(dockerHostPortTxt.getText().toString()));

            HLClient.getInstance().shutdown();

            HLAuthenticationHelper.startHLFullClient();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, which attaches a new watcher each time.
        signInEmailOrUsernameTxt.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any edit to the identity while the password field shows clears and hides the password,
        // drops its error and points focus back to the sign-in button. The next tap therefore runs
        // checkLoginType again for the changed identity.
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (signInPasswordTxtInputLayout.getVisibility() == View.VISIBLE) {
                    signInPasswordTxt.getText().clear();
                    signInPasswordTxtInputLayout.setError(null);
                    signInPasswordTxtInputLayout.setVisibility(View.INVISIBLE);
                    forgotPassBtn.setVisibility(View.INVISIBLE);

                    signInEmailOrUsernameTxt.setNextFocusDownId(signInBtn.getId());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        signInEmailOrUsernameTxt.addTextChangedListener(textWatcher);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Adds nothing beyond the superclass call.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers. Nulling the field lets a later checkLoginType build a new
        // queue.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Returns true only when no sign-in is running and the sign-in card is already current.
     * Otherwise it returns false, after first animating back from sign-up when that card shows.
     */
    boolean onBackPressed() {

        if (signingIn) {
            // Disable back button while signing in
            return false;
        }

        if (signInShowing) {
            return true;
        }

        // Reveal and unreveal are both centred on the middle of the sign-in card. An 800×600 card
        // gives (400, 300) for both.
        switchCards(true, (signInLayout.getRight() - signInLayout.getLeft()) / 2
                , ((signInLayout.getBottom() - signInLayout.getTop()) / 2)
                , (signInLayout.getRight() - signInLayout.getLeft()) / 2
                , ((signInLayout.getBottom() - signInLayout.getTop()) / 2));

        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreateView under the same keys.
        outState.putBoolean("signin_signup", signInShowing);
        outState.putBoolean(SAVEDSTATE_SIGNING_IN, signingIn);
        outState.putInt(SAVEDSTATE_SIGNUP_AVATAR, avatarSize);
    }

    private void switchToRegister(View v) {
        // The reveal grows from the card's bottom-right corner and the unreveal shrinks toward its
        // top-left. Width 800, top 100 and bottom 700 give a reveal at (800, 700) and an unreveal
        // at (0, 100).
        switchCards(false, signInLayout.getWidth(), signInLayout.getBottom()
                , 0, signInLayout.getTop());
    }

    private void signIn(View v) {
        // Network is checked first. When offline, an alert tagged "noNetwork" appears and nothing
        // is sent.
        if (Util.isNetworkAvailable(LimeApp.getContext())) {
            attemptSignIn();
        }
        else {
            ((WelcomeActivity) requireActivity()).alertDialog(R.string.ALERT_ERROR_HEADING, R.string.NETWORK_UNAVAILABLE, "noNetwork");
        }
    }

    private void signUp(View v) {
        if (Util.isNetworkAvailable(LimeApp.getContext())) {
            attemptSignUp();
        }
        else {
            ((WelcomeActivity) requireActivity()).alertDialog(R.string.ALERT_ERROR_HEADING, R.string.NETWORK_UNAVAILABLE, "noNetwork");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed pick leaves the current avatar and avatarSize unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        PictureManager pictureManager = PictureManager.getInstance();
        // Uri.EMPTY remains when the request code matches neither branch or the gallery result has
        // no data.
        Uri imageUri = Uri.EMPTY;

        try {
            // 200: photo taken with the camera
            if (requestCode == 200) {
                // The camera wrote to the file passed as EXTRA_OUTPUT, so the result intent's data
                // is not used.
                imageUri = Uri.fromFile(avatarFile);
            }

            // 100: image picked from the gallery
            if (requestCode == 100 && data != null) {
                imageUri = data.getData();
            }

            // Rotation is read from EXIF before decoding, then the bitmap is rotated and only
            // afterwards resized to avatar size.
            int angle = pictureManager.getRotationFromExifOrientation(requireActivity().getContentResolver(), imageUri);
            Bitmap bitmap = pictureManager.getBitmapFromUri(imageUri);
            bitmap = pictureManager.rotateBitmap(bitmap, angle);
            bitmap = pictureManager.resizeForAvatar(bitmap);

            // Showing and saving go together. writeAvatarToFile sets avatarSize, which sign-up and
            // saved state depend on.
            if (bitmap != null) {
                showSignUpAvatar(bitmap);
                writeAvatarToFile(bitmap);
            }
        }
        catch (IOException | OutOfMemoryError | NullPointerException e) {
            // Out-of-memory errors from decoding large images are caught as well, leaving the
            // previous avatar state in place.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 0: storage permission for the gallery, 3: camera permission
        if (requestCode == 0 || requestCode == 3) {
            // If every requested permission was granted, the action that asked for it resumes:
            // code 0 opens the gallery chooser and code 3 the camera.
            if (PermissionsUtil.verifyPermissions(grantResults)) {
                // permission was granted, continue with the image selection
                if (requestCode == 0) {
                    ((WelcomeActivity) requireActivity()).chooseExistingImage(this);
                }
                else {
                    startCameraActivityForResult();
                }
            }
            else if (((WelcomeActivity) requireActivity()).shouldShowCameraOrStoragePermissionsSnackbar(requestCode)) {

                String reason = getResources().getString(R.string.snackbarReadStoragePerms, ThemeManager.getInstance().getAppName(getContext()));

                Snackbar.make(getView().findViewById(R.id.welcome_scrollview), reason, Snackbar.LENGTH_LONG)
                        .setAction(R.string.snackbarPermsAction, view -> {
                            // "package:" plus the package name targets this app's own details
                            // screen.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + requireContext().getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        })
                        .show();
            }
            else {
                WelcomeActivity a = null;

                try {
                    // requireActivity throws instead of returning null, so a stays null only when
                    // the fragment is detached, and then no dialog appears.
                    a = (WelcomeActivity) requireActivity();
                }
                catch (Exception e) {
                    Timber.e(e, "activity was null");
                }

                if (a != null) {
                    String reason = a.getResources().getString(R.string.permsExplanationReadStorageAlertSubheader, ThemeManager.getInstance().getAppName(getContext()));

                    ((WelcomeActivity) requireActivity()).alertDialog(a.getResources().getString(R.string.permsExplanationAlertTitle), reason);
                }
            }
        }
    }

    private void startCameraActivityForResult() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // A new file is created for each capture, and its URI comes from the activity. That
            // URI is passed as the output target and granted write permission.
            avatarFile = PictureManager.getInstance().createImageFileForAvatar(getContext());
            Uri imageUri = ((WelcomeActivity) requireActivity()).getUriFromFile(avatarFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContext().grantUriPermission(getContext().getPackageName(), imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Request code 200 matches the camera branch of onActivityResult.
            startActivityForResult(takePictureIntent, 200);
        }
        catch (ActivityNotFoundException e) {
            // Only a missing camera handler is caught; it is logged and no avatar is set.
            Timber.e(e, "no camera activity found to handle this request");
        }
    }

    /**
     * Maps a sign-up failure to a message in a fixed order. Offline wins first. An invalid
     * password shows the current policy text and returns early. A server exception uses its
     * description. An IOException whose message equals the INVALID_PROTOCOL string gets the
     * protocol message plus a help link, and any other IOException counts as a timeout. Everything
     * else keeps the generic sign-in error.
     */
    void onCreateUserFailed(Throwable exception) {
        showProgress(false);
        int err = R.string.SIGN_IN_ERROR_MESSAGE;
        // -1 means no link. It changes to a URL string resource only for the protocol mismatch.
        int error = -1;

        if (!Util.isNetworkAvailable(requireContext())) {
            err = R.string.NETWORK_UNAVAILABLE;
        }
        else if (BallyhooExceptionDB.isInvalidPasswordException(exception)) {
            ((WelcomeActivity) requireActivity())
                    .alertDialog(getString(R.string.ALERT_ERROR_HEADING), passwordPolicy.getText().toString());

            return;
        }
        else if (BallyhooExceptionDB.isBallyhooException(exception)) {
            err = BallyhooExceptionDB.getDescription(exception);
        }
        else if (exception instanceof IOException) {
            if (getResources().getString(R.string.INVALID_PROTOCOL).equalsIgnoreCase(exception.getMessage())) {
                err = R.string.INVALID_PROTOCOL_MSG;
                error = R.string.HELP_LIGHTNING_URL;
            }
            else {
                err = R.string.TIME_OUT;
            }
        }
        // The dialog with a link is used only when a help URL was chosen above.
        if (error != -1) {
            ((WelcomeActivity) requireActivity()).alertDialogWithLink(R.string.ALERT_INVALID_PROTOCOL_HEADING, err, error, "authenticationFailed");
        }
        else {
            ((WelcomeActivity) requireActivity()).alertDialog(R.string.ALERT_ERROR_HEADING, err, "authenticationFailed");
        }
    }

    void onUserPasswordPolicyRetrieved(PasswordPolicy policy) {
        Timber.d("onUserPasswordPolicyRetrieved");
        // The policy text lives in the sign-up view and also serves as the alert body when the
        // server rejects a password.
        passwordPolicy.setText(policy.getPasswordRequiredDescription());
    }

    /**
     * The register button and the guide text always move together.
     */
    private void showSignInButtons(boolean show) {

        if (!show) {
            slideOut(registerBtn);
            slideOut(guideTextLayout);
        }
        else {
            slideIn(registerBtn);
            slideIn(guideTextLayout);
        }
    }

    /**
     * Forces a visible, opaque start so the fade is the same whatever state the view was in. The
     * view is disabled as the slide begins so it cannot be tapped mid-animation.
     */
    private void slideOut(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1);
        // Slides down by its own height while fading out.
        view.animate()
                .translationY(view.getHeight())
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        view.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // guideTextLayout is set GONE whichever view was animated, so the guide
                        // text stops taking space.
                        view.setVisibility(View.INVISIBLE);
                        guideTextLayout.setVisibility(View.GONE);
                    }
                }).start();
    }

    private void slideIn(View view) {
        // Starts hidden and transparent, becomes visible when the animation begins, and is enabled
        // again only once fully in place.
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(0);
        view.animate()
                .translationY(0)
                .alpha(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setEnabled(true);
                    }
                }).start();
    }

    private void switchCards(boolean toSignIn, int x1, int y1, int x2, int y2) {

        View signInView = getView().findViewById(R.id.signin_layout);

        View signUpView = getView().findViewById(R.id.signup_layout);

        FrameLayout cardLayout = getView().findViewById(R.id.signin_card_layout);

        //The View that is used for circular animation
        View revealView = getView().findViewById(R.id.reveal_view);

        // Twice the larger side lets the circle cover the card from any corner. An 800×600 card
        // gives a radius of 1600.
        float radius = Math.max(signInView.getWidth(), signInView.getHeight()) * 2;

        //Animator to expand revealView
        Animator reveal = ViewAnimationUtils.createCircularReveal(revealView, x1, y1, 0, radius);

        //Animator to shrink revealView and make it invisible again
        Animator unreveal = ViewAnimationUtils.createCircularReveal(revealView, x2, y2, radius, 0);

        // Start and end radius are equal, so this only holds the reveal view fully expanded for
        // 300 ms while the cards are swapped behind it. The whole sequence lasts 350 + 300 + 350 =
        // 1000 ms.
        Animator pause = ViewAnimationUtils.createCircularReveal(revealView, x1, y1, radius, radius);
        pause.setDuration(300);

        reveal.setDuration(350);
        reveal.setInterpolator(new AccelerateDecelerateInterpolator());


        unreveal.setDuration(350);
        unreveal.setInterpolator(new AccelerateDecelerateInterpolator());

        //Make the revealView visible for revealing the card
        revealView.setVisibility(View.VISIBLE);

        if (!toSignIn) {//go to register card
            // Set before the animation runs, so saved state and showProgress already see the
            // target card.
            signInShowing = false;
            reveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The sign-in buttons slide away as soon as the cover starts growing.
                    showSignInButtons(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // A LayoutTransition is active only while the cards swap, so the size change
                    // animates. The unreveal end listener removes it again.
                    cardLayout.setLayoutTransition(new LayoutTransition());
                    signInView.setVisibility(View.GONE);
                    signUpView.setVisibility(View.VISIBLE);
                    signUpView.requestFocus();
                    try {
                        // Keeps the keyboard hidden on the new card. An IllegalStateException here
                        // means the fragment was detached during the animation.
                        requireActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                    catch (IllegalStateException e) {
                        Timber.e(e, "Fragment not attached to activity");
                    }
                }
            });

            unreveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    cardLayout.setLayoutTransition(null);
                    revealView.setVisibility(View.GONE);
                }
            });
        }
        else {//go to sign In card
            signInShowing = true;
            reveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    cardLayout.setLayoutTransition(new LayoutTransition());
                    signUpView.setVisibility(View.GONE);
                    signInView.setVisibility(View.VISIBLE);
                    signInView.requestFocus();
                    try {
                        requireActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                    catch (IllegalStateException e) {
                        Timber.e(e, "Fragment not attached to activity");
                    }
                }
            });

            unreveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    cardLayout.setLayoutTransition(null);
                    revealView.setVisibility(View.GONE);
                    // The sign-in buttons return only after the cover has fully shrunk away.
                    showSignInButtons(true);
                }
            });
        }

        AnimatorSet set = new AnimatorSet();
        // Runs in order: cover grows, holds, then shrinks.
        set.playSequentially(reveal, pause, unreveal);
        set.start();

    }

    private void signUp(String fullname, String email, String password) {
        // The initial empty array is replaced in every branch. Without an avatar, or on any read
        // error, null goes to createUser instead.
        byte[] pictureBytes = new byte[0];

        if (avatarSize > 0) {
            try {
                // open file
                FileInputStream in = requireActivity().openFileInput("avatarImage");

                // The buffer is exactly the length written by writeAvatarToFile. The file is
                // deleted once read.
                pictureBytes = new byte[avatarSize];
                //noinspection ResultOfMethodCallIgnored
                in.read(pictureBytes);
                in.close();
                requireActivity().deleteFile("avatarImage");
            }
            catch (Exception e) {
                e.printStackTrace();
                pictureBytes = null;
            }
        }
        else {
            pictureBytes = null;
        }

        // Success goes to WelcomeActivity; failure goes to onCreateUserFailed, which also hides
        // the overlay.
        HLClient.getInstance().createUser(fullname, email, password, pictureBytes)
                .then(hlAuthenticatedUser -> ((WelcomeActivity) requireActivity()).onAuthenticationSuccess(hlAuthenticatedUser),
                      this::onCreateUserFailed);
    }

    private void writeAvatarToFile(Bitmap imageToSave) {

        PictureManager pictureManager = PictureManager.getInstance();
        // The avatar is encoded as JPEG at quality 50, and its length is recorded so readers can
        // size their buffer exactly.
        byte[] bytes = pictureManager.getJpegByteArrayFromBitmap(imageToSave, 50);
        avatarSize = bytes.length;

        // MODE_PRIVATE replaces any earlier avatar file with the same name.
        try (FileOutputStream outputStream = requireActivity().openFileOutput("avatarImage", Context.MODE_PRIVATE)) {
            outputStream.write(bytes);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * length must match the stored byte count. A decode that fails or throws yields null, and
     * showSignUpAvatar then receives null.
     */
    private Bitmap readAvatarFromFile(int length) {

        requireActivity().getFileStreamPath("avatarImage");
        Bitmap bitmap = null;

        try (FileInputStream inputStream = requireActivity().openFileInput("avatarImage")) {
            byte[] bytes = new byte[length];
            //noinspection ResultOfMethodCallIgnored
            inputStream.read(bytes);

            // Convert to Bitmap
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private void attemptSignIn() {
        // Reset errors.
        signInEmailOrUsernameTxtInputLayout.setError(null);
        signInPasswordTxtInputLayout.setError(null);

        // Store values at the time of the login attempt.
        String emailOrUsername = signInEmailOrUsernameTxt.getText().toString().trim();
        String password = signInPasswordTxt.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Validate the entered credentials.
        if (TextUtils.isEmpty(emailOrUsername)) {
            signInEmailOrUsernameTxtInputLayout.setError(getString(R.string.field_is_required));
            focusView = signInEmailOrUsernameTxt;
            cancel = true;
        }
        else if (isEmail(emailOrUsername) && !Util.isValidEmailAddress(emailOrUsername)) {
            signInEmailOrUsernameTxtInputLayout.setError(getString(R.string.not_a_valid_email));
            focusView = signInEmailOrUsernameTxt;
            cancel = true;
        }
        else if (TextUtils.isEmpty(password)) {
            signInPasswordTxtInputLayout.setError(getString(R.string.field_is_required));
            focusView = signInPasswordTxt;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        }
        else {
            // Overlay up and keyboard down before the request. The results go to the same
            // WelcomeActivity callbacks as the OAuth path.
            showProgress(true);

            inputManager.hideSoftInputFromWindow(signInPasswordTxt.getWindowToken(), 0);

            HLClient.getInstance().authenticate(emailOrUsername, password)
                    .then(hlAuthenticatedUser -> ((WelcomeActivity) requireActivity()).onAuthenticationSuccess(hlAuthenticatedUser),
                          e -> ((WelcomeActivity) requireActivity()).onAuthenticationFailed(e));
        }
    }

    /**
     * Validates in field order, stops at the first failure and focuses that field. Only a fully
     * valid form raises the overlay and calls signUp.
     */
    private void attemptSignUp() {

        // Reset errors.
        signUpFullNameTxtInputLayout.setError(null);
        signUpEmailTxtInputLayout.setError(null);
        signUpPasswordTxtInputLayout.setError(null);
        signUpConfirmPasswordTxtInputLayout.setError(null);

        // Store values at the time of the sign up attempt.
        String fullname = signUpFullNameTxt.getText().toString().trim();
        String email = signUpEmailTxt.getText().toString().trim();
        String password = signUpPasswordTxt.getText().toString();
        String confirmPass = signUpConfirmPasswordTxt.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Validate the entered fields.
        if (TextUtils.isEmpty(fullname)) {
            signUpFullNameTxtInputLayout.setError("This field is required!");
            focusView = signUpFullNameTxt;
            cancel = true;
        }
        else if (TextUtils.isEmpty(email)) {
            signUpEmailTxtInputLayout.setError("This field is required!");
            focusView = signUpEmailTxt;
            cancel = true;
        }
        else if (!Util.isValidEmailAddress(email)) {
            signUpEmailTxtInputLayout.setError("This is not a valid email!");
            focusView = signUpEmailTxt;
            cancel = true;
        }
        else if (TextUtils.isEmpty(password.trim())) {
            if (password.length() > 0) {
                signUpPasswordTxtInputLayout.setError("This is not a valid password!");
            }
            else {
                signUpPasswordTxtInputLayout.setError("This field is required!");
            }
            focusView = signUpPasswordTxt;
            cancel = true;
        }
        else if (!TextUtils.equals(password, confirmPass)) {
            // A non-empty but different confirmation is a mismatch; an empty confirmation is
            // reported as required.
            if (confirmPass.length() > 0) {
                signUpConfirmPasswordTxtInputLayout.setError("Passwords do not match!");
            }
            else {
                signUpConfirmPasswordTxtInputLayout.setError("This field is required!");
            }
            focusView = signUpConfirmPasswordTxt;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        }
        else {
            showProgress(true);
            inputManager.hideSoftInputFromWindow(signUpPasswordTxt.getWindowToken(), 0);
            signUp(fullname, email, password);
        }
    }

    private void selectImage(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getResources().getString(R.string.CHOOSE_IMG_MSG));

        // Option order sets the index: 0 is gallery and 1 is camera, matching the switch below.
        CharSequence[] options = new CharSequence[]{getResources().getString(R.string.GALLERY), getResources().getString(R.string.CAMERA)};

        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: // gallery
                    // From Android 10 onward the gallery opens without a storage permission check.
                    // Below that, request code 0 is used and is handled in
                    // onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || PermissionsUtil.checkStoragePermissions(getActivity())) {
                        ((WelcomeActivity) requireActivity()).chooseExistingImage(this);
                    }
                    else {
                        // Storage permission is requested through the activity, while the camera
                        // permission below is requested through the fragment.
                        ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                    break;
                case 1: // camera
                    if (PermissionsUtil.checkCameraPermission(getActivity())) {
                        startCameraActivityForResult();
                    }
                    else {
                        // Request code 3 maps to the camera branch of onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                    }
                    break;
                default:
                    break;
            }
        });

        builder.show();
    }

    private void showSignUpAvatar(Bitmap bitmap) {
        signUpAvatarImageView.setImageBitmap(bitmap);
    }

    public void onUserRefreshed(RefreshUserEvent profileRefreshedEvent) {
        // Success moves on to the main screen. Failure only takes down the overlay, leaving the
        // user on the current card.
        Timber.d("onUserRefreshed isSuccessful: %s", profileRefreshedEvent.isSuccess());

        if (profileRefreshedEvent.isSuccess()) {
            Intent intent = new Intent(getActivity(), AppMainScreen.class);
            // Starts the main screen as a new task and clears the existing one, so back does not
            // return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            requireActivity().finish();
        }
        else {
            showProgress(false);
        }
    }

    void onPassedDisclaimerCheck(HLAuthenticatedUser user) {
        // The enterprise flag is stored before the main screen starts.
        SharedPrefsUtil.Companion.saveSharedSetting(requireContext(), "pref_in_enterprise", user.inEnterprise());

        Intent intent = new Intent(getActivity(), AppMainScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }

    public void showProgress(final boolean show) {

        // Recorded first so onBackPressed and saved state see the new value at once.
        signingIn = show;

        // Fade length comes from the platform's short animation time.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        if (signInShowing) {
            // Each setListener replaces the animator's previous listener, so repeated calls do not
            // pile up end actions. Visibility changes only when the fade ends.
            signInLayout.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    signInLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            if (show) {
                showSignInButtons(false);
            }
            else {
                showSignInButtons(true);
            }
            // Only the sign-in card also slides the register button and guide text; the label
            // tells which action is in progress.
            progressLabelTxt.setText(R.string.signing_in);
        }
        else {
            signUpLayout.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    signUpLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressLabelTxt.setText(R.string.signing_up);
        }

        // The overlay cross-fades against the card and is set GONE once hidden so it takes no
        // input.
        welcomeProgressLayout.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                welcomeProgressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private boolean isEmail(String emailOrUsername) {
        // Any "@" counts as an email attempt; the full format check happens in attemptSignIn.
        return emailOrUsername.contains("@");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_btn:
                switchToRegister(v);
                break;
            case R.id.signin_button:
                // A visible password field means the login type is already known to be password,
                // so a tap signs in. Otherwise the login type is fetched first.
                if (signInPasswordTxtInputLayout.getVisibility() == View.VISIBLE) {
                    signIn(v);
                }
                else {
                    checkLoginType();
                }
                break;
            case R.id.signup_button:
                signUp(v);
                break;
            case R.id.avatar_layout:
                selectImage(v);
                break;
            default:
                break;
        }
    }

    private void checkLoginType() {
        // Because a JSON body is supplied, Volley sends this as a POST. The body is {"email": …}
        // using the untrimmed field text.
        String url = getString(R.string.fermata_host) + "/auth/federate";
        Map<String, String> params = new HashMap<>();
        params.put("email", signInEmailOrUsernameTxt.getText().toString());

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(url,
                                      new JSONObject(params),
                                      new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject response) {
                        try {
                            // The "type" value selects the flow: "password" or "oauth2". Any other
                            // value does nothing, and a missing key throws the JSONException that
                            // is caught below.
                            if (TextUtils.equals(response.getString("type"), "password")) {
                                usePasswordLogin = true;
                                signInEmailOrUsernameTxt.setNextFocusDownId(signInPasswordTxtInputLayout.getId());
                                signInPasswordTxtInputLayout.setVisibility(View.VISIBLE);
                                forgotPassBtn.setVisibility(View.VISIBLE);

                                signInPasswordTxtInputLayout.requestFocus();
                            }
                            else if (TextUtils.equals(response.getString("type"), "oauth2")) {
                                usePasswordLogin = false;
                                JSONObject oauth2 = response.getJSONObject("oauth2");
                                JSONObject parameters = oauth2.getJSONObject("parameters");

                                Map<String, String> state = new HashMap<>();
                                // A new random k is saved before the browser opens, and
                                // decodeOauthReturn compares the k that comes back against it.
                                String k = UUID.randomUUID().toString();
                                SharedPrefsUtil.Companion.saveSharedSetting(requireContext(), "pref_oauth_k_value", k);

                                // The redirect is built as scheme + "://" + path from string
                                // resources.
                                state.put("redirect_uri", getString(R.string.oauth_redirect_scheme) + "://" + getString(R.string.oauth_sign_in));
                                state.put("k", k);

                                JSONObject stateJson = new JSONObject(state);
                                // URL-safe, no-wrap base64 lets the JSON travel as one query
                                // value; decodeOauthReturn decodes with the same flags.
                                String encodedString =
                                        new String(Base64.encode(stateJson.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

                                Uri.Builder builder = Uri.parse(oauth2.getString("url")).buildUpon()
                                        .appendQueryParameter("state", encodedString);

                                if (parameters.has("login_hint")) {
                                    builder.appendQueryParameter(parameters.getString("login_hint"), oauth2.getString("email"));
                                }

                                Uri uri = builder.build();
                                Activity activity = getActivity();
                                // The browser opens only while the fragment is attached.
                                if (activity != null) {
                                    Util.openCustomTab(activity, uri.toString());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                                      new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        // A failed lookup shows the generic sign-in error. The overlay was never
                        // raised for this step, so nothing needs hiding.
                        Timber.e(error, "andr-1674 onErrorResponse");
                        Activity activity = getActivity();
                        if (activity != null) {
                            ((WelcomeActivity) activity).alertDialog(R.string.ALERT_ERROR_HEADING, R.string.SIGN_IN_ERROR_MESSAGE, "authenticationFailed");
                        }
                    }
                });

        // One queue serves every lookup and lives until onDestroy.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(requireContext());
        }
        requestQueue.add(jsonObjectRequest);
    }
}
