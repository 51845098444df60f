/*
 * Shows the signed-in user's profile and lets the user edit it, including display name, title,
 * location, mobile phone, password and avatar, plus help space and license details. Each edit*
 * handler records the field in changingString and opens a dialog. onDialogPositiveClick reads that
 * field to choose a change* method, which sends the value through HLClient and updates the
 * on-screen text at once. Server results come back as EventBus events handled by the @Subscribe
 * methods. The avatar path runs from context menu to permission request, then camera or gallery,
 * then onActivityResult, which rotates and resizes the image before changeAvatar uploads it.
 */
package com.renvevex.lime.controllers;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.events.DetailsChangeEvent;
import com.renvevex.lime.fragments.HLDialogFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.AvatarChangedEvent;
import com.renvevex.lime.hlsdk.client.events.NamedChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordPolicyRetrievedEvent;
import com.renvevex.lime.hlsdk.client.events.PhoneChangedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.NullUser;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.misc.PhoneUtils;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.models.analytics.VIPAnalytics;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;

import timber.log.Timber;

/**
 * This class is for handling the UI user account screen
 */
public class MyAccountActivity extends ClientActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback,
				   HLDialogFragment.HLDialogListener {

	private TextView nameText;
	private TextView titleText;
	private TextView locationText;
	private TextView mobilePhoneText;
	private AppCompatImageView mAvatar;

	private TextInputEditText mPassword;
	private TextInputEditText mNewPassword;
	private TextInputEditText mConfNewPassword;
	private TextView mPasswordPolicy;
	/**
	 * File the camera writes the photo into. It is set in startCameraActivityForResult and read
	 * when result 200 arrives, and stays null until the camera has been launched from this
	 * instance.
	 */
	private File mAvatarFile = null;
	/**
	 * True while the avatar context menu is open. It is saved and restored across recreation, such
	 * as rotation, so that onResume can reopen the menu.
	 */
	private boolean mShowingAvatarContextMenu;
	/**
	 * Bundle key for the context-menu flag. Each of the three keys is written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private String SAVEDSTATE_AVATAR_CONTEXT_MENU = "savedstate_avatar_context_menu";

	private String SAVEDSTATE_HELP_SPACE_URL = "savedsate_help_space_url";

	private String SAVEDSTATE_CHANGING_STRING = "savedsate_changing_string";

	private CoordinatorLayout mCoordLayout;
	/**
	 * Request code for the storage permission. The camera permission uses the literal 3, and
	 * onRequestPermissionsResult tells the two apart by these values.
	 */
	private final int REQUEST_CODE_STORAGE = 0;

	/**
	 * Names the field the open edit dialog changes: "name", "title", "location" or "mobile_phone".
	 * It is saved across recreation so a positive click after rotation still reaches the right
	 * change method.
	 */
	private String changingString = "";

	/**
	 * Text copied by copyUrlToClipboard. While it is empty, copying does nothing.
	 */
	private String helpSpaceLink = "";

	/**
	 * Only CONNECTING closes the screen. Every other status is ignored here.
	 */
	@Override
	public void onHLConnectionStatusChanged(HLConnectionStatus status) {
		if(HLConnectionStatus.CONNECTING == status){
			/*Once connection status is CONNECTING, finish this activity because there is an issue.*/
			finish();
		}
	}

	/**
	 * Views must be bound before the password policy is requested, because the reply arrives later
	 * in onPasswordPolicyRetrieved and writes into mPasswordPolicy.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_activity);
		mCoordLayout = findViewById(R.id.my_account_coord_layout);

		setupBasicActionBar(R.string.myAccount);

		nameText = findViewById(R.id.my_account_display_name);
		titleText = findViewById(R.id.my_account_title);
		locationText = findViewById(R.id.my_account_location);
		mobilePhoneText = findViewById(R.id.my_mobile_phone);
		// The watcher reformats the number whenever the text changes, so the value set below is
		// shown formatted too.
		mobilePhoneText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		TextView emailText = findViewById(R.id.my_account_email);
		mAvatar = findViewById(R.id.my_account_avatar_icon);
		mPassword = findViewById(R.id.my_account_old_password);
		mNewPassword = findViewById(R.id.my_account_new_password);
		mConfNewPassword = findViewById(R.id.my_account_new_password_conf);
		mPasswordPolicy = findViewById(R.id.password_policy_description);
		HLClient.getInstance().getPasswordPolicy();

		// Text fields are filled once from the current user. Later edits update these views
		// directly in the change* methods instead of re-reading the user.
		nameText.setText(HLClient.getInstance().getCurrentUser().getName());
		titleText.setText(HLClient.getInstance().getCurrentUser().getTitle());
		locationText.setText(HLClient.getInstance().getCurrentUser().getLocation());
		mobilePhoneText.setText(HLClient.getInstance().getCurrentUser().getMobilePhone());
		emailText.setText(HLClient.getInstance().getCurrentUser().getEmail());
		PictureManager.getInstance().loadImageIntoView(HLClient.getInstance().getCurrentUser().getAvatar().getUrl(),mAvatar);
		registerForContextMenu(mAvatar);
		// A tap opens the same menu as a long press; registerForContextMenu above enables the long
		// press.
		mAvatar.setOnClickListener(v -> mAvatar.showContextMenu());

		// State is restored before setupAdaptableUI runs, which overwrites helpSpaceLink again
		// whenever the user has a help space.
		if(savedInstanceState != null) {
			mShowingAvatarContextMenu = savedInstanceState.getBoolean(SAVEDSTATE_AVATAR_CONTEXT_MENU);

			helpSpaceLink = savedInstanceState.getString(SAVEDSTATE_HELP_SPACE_URL);

			changingString = savedInstanceState.getString(SAVEDSTATE_CHANGING_STRING);
		}

		setupAdaptableUI();
	}

	/**
	 * Sets changingString before showing the dialog so that onDialogPositiveClick routes the
	 * confirmed text to changeName. Nothing happens while the activity is finishing.
	 */
	public void editDisplayName(View view) {
		if(!this.isFinishing()) {
			changingString = "name";
			DialogFragment changeAccountString =
					HLDialogFragment.newChangeAccountStringInstance(HLClient.getInstance().getCurrentUser().getName(),
							getString(R.string.change_user_display_name), getString(R.string.display_name),
							false);
			changeAccountString.show(getSupportFragmentManager(), "changeAccountString");
		}
	}

	public void editTitle(View view) {
		if(!this.isFinishing()) {
			changingString = "title";
			DialogFragment changeAccountString =
					HLDialogFragment.newChangeAccountStringInstance(HLClient.getInstance().getCurrentUser().getTitle(),
							getString(R.string.change_user_title), getString(R.string.user_title), false);
			changeAccountString.show(getSupportFragmentManager(), "changeTitle");
		}
	}

	public void editLocation(View view) {
		if(!this.isFinishing()) {
			changingString = "location";
			DialogFragment changeAccountString =
					HLDialogFragment.newChangeAccountStringInstance(HLClient.getInstance().getCurrentUser().getLocation(),
							getString(R.string.change_user_location), getString(R.string.user_location), false);
			changeAccountString.show(getSupportFragmentManager(), "changeLocation");
		}
	}

	/**
	 * Same pattern as the other editors, but it is the only one that passes true as the last
	 * dialog argument.
	 */
	public void editMobilePhone(View view) {
		if(!this.isFinishing()) {
			changingString = "mobile_phone";
			DialogFragment changeAccountString =
					HLDialogFragment.newChangeAccountStringInstance(HLClient.getInstance().getCurrentUser().getMobilePhone(),
							getString(R.string.change_mobile_phone), getString(R.string.mobile_phone),
							true);
			changeAccountString.show(getSupportFragmentManager(), "changeMobilePhone");
		}
	}

	/**
	 * Called from onCreate and again from onUserRefreshed, so every view it touches is set both
	 * visible and gone rather than only shown. A NullUser stands in for a missing user so the
	 * calls below have an object to call.
	 */
	private void setupAdaptableUI() {
		/*Get the current user information*/
		UserInterface currentUser = HLClient.getInstance().getCurrentUser();

		/*If our current user is null, make it a NullUser so we can show/hide UI properly.*/
		if(null == currentUser) {
			currentUser = new NullUser();
		}

		View helpSpaceCard = findViewById(R.id.my_help_space_card);
		View copyButton = findViewById(R.id.my_help_space_url_copy_button);

		// The copy button is hidden by default and shown only in the help space branch.
		copyButton.setVisibility(View.GONE);

		/*If we have a Help Space...*/
		if(currentUser.hasHelpSpace()) {
			helpSpaceCard.setVisibility(View.VISIBLE);
			helpSpaceLink = currentUser.getHelpSpaceUrl();
			TextView helpSpaceUrlText = (TextView) findViewById(R.id.help_space_url);
			// A long press on the URL copies it just as the copy button does.
			helpSpaceUrlText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					copyUrlToClipboard(v);
					return true;
				}
			});
			helpSpaceUrlText.setText(currentUser.getHelpSpaceUrl());
			helpSpaceUrlText.setVisibility(View.VISIBLE);
			copyButton.setVisibility(View.VISIBLE);

		} else {
			helpSpaceCard.setVisibility(View.GONE);
		}

		adjustUiForAccountType(currentUser);
	}


	/*Adjust the UI based on our account type.*/
	private void adjustUiForAccountType(UserInterface userInfo) {
		/*If we have a user, decide if we should show the change password UI or not.*/
		boolean shouldShowChangePasswordUI = userInfo.getAuthType() == Account.AuthType.PASSWORD;
		// The card is visible only for PASSWORD auth. A null auth type compares false here and is
		// then handled by the branch below, which hides both cards.
		int passwordCardVisibility = shouldShowChangePasswordUI ? View.VISIBLE : View.GONE;

		/*If we have no auth type, hide all user UIs.*/
		if(null == userInfo.getAuthType()) {
			findViewById(R.id.change_password_card).setVisibility(View.GONE);
			findViewById(R.id.manage_account_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.change_password_card).setVisibility(passwordCardVisibility);
			// OAUTH_2 shows the account management link and removes the email's bottom padding.
			// PASSWORD hides that layout and pads the email as the last line. A type matching
			// neither case leaves both untouched.
			switch (userInfo.getAuthType()) {
				case OAUTH_2:
					((TextView)findViewById(R.id.my_account_link)).setText(userInfo.getOauth2().getAccountUrl().toString());
					findViewById(R.id.manage_account_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.my_account_email).setPadding(0, 0, 0, 0);
					break;
				case PASSWORD:
					findViewById(R.id.manage_account_layout).setVisibility(View.GONE);
					findViewById(R.id.my_account_email).setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.my_account_last_line_bot_padding));
			}
		}

		/*If we are in an enterprise, show license type info.*/
		if(inEnterprise()) {
			String licenseType;
			String licenseTypeDescription;

			// Only TEAM gets the team strings. Any other license type falls through to the expert
			// strings.
			switch(HLClient.getInstance().getCurrentUser().getLicenseType()) {
				case TEAM:
					licenseType = getString(R.string.license_type_team);
					licenseTypeDescription =
							getString(R.string.license_type_description_team,
								ThemeManager.getInstance().getAppName(this));
					break;
				default:
					licenseType = getString(R.string.license_type_expert);
					licenseTypeDescription =
							getString(R.string.license_type_description_expert,
								ThemeManager.getInstance().getAppName(this));
			}
			((TextView) findViewById(R.id.my_account_license_type)).setText(licenseType);
			((TextView)findViewById(R.id.my_account_license_type_description)).setText(licenseTypeDescription);
			findViewById(R.id.license_type_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.license_type_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Copies helpSpaceLink, not the text of the clicked view, which is why the button and the
	 * long-pressed URL give the same result. A null clipboard or an empty link copies nothing and
	 * shows no snackbar.
	 */
	public void copyUrlToClipboard(View v) {
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

		if(null != clipboard) {
			if(!TextUtils.isEmpty(helpSpaceLink)) {
				ClipData shareTextClip = ClipData.newPlainText("personal_room_url", helpSpaceLink);
				clipboard.setPrimaryClip(shareTextClip);
				Snackbar.make(mCoordLayout, getText(R.string.link_copied_to_clipboard), Snackbar.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(SAVEDSTATE_AVATAR_CONTEXT_MENU, mShowingAvatarContextMenu);

		outState.putString(SAVEDSTATE_HELP_SPACE_URL, helpSpaceLink);

		outState.putString(SAVEDSTATE_CHANGING_STRING, changingString);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopening is posted to the view's queue instead of run directly during onResume, so it
		// runs after the resume step has finished.
		if(mShowingAvatarContextMenu) {
			mAvatar.post(() -> mAvatar.showContextMenu());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Checks run in order: connection gate, unchanged value, empty value. For example, with
	 * current name "Ann", "Ann" or "" sends nothing, while "Bob" is sent and shown at once.
	 * Analytics fire only after the request's promise completes.
	 */
	public void changeName(String newName) {
        Timber.d("changeName");
        if (canMakeChanges()) {
            if(!HLClient.getInstance().getCurrentUser().getName().equals(newName)) {
				if (!TextUtils.isEmpty(newName)) {
					HLClient.getInstance().setUserName(newName).then(new DoneCallback<Boolean>() {
						@Override
						public void onDone(Boolean result) {
							VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(), "MyAccount", "savedchanges");
						}
					});
					nameText.setText(newName);
				}
			}
		}
	}

	/**
	 * Same checks as changeName. The title is sent without a completion callback.
	 */
	public void changeTitle(String newTitle) {
        Timber.d("changeTitle");
        if (canMakeChanges()) {
            if(!HLClient.getInstance().getCurrentUser().getTitle().equals(newTitle)) {
				if (!TextUtils.isEmpty(newTitle)) {
					HLClient.getInstance().setUserTitle(newTitle);
					titleText.setText(newTitle);
				}
			}
		}
	}

	/**
	 * Unlike name and title there is no emptiness check, so an empty string that differs from the
	 * stored location is sent and clears it.
	 */
	public void changeLocation(String newLocation) {
        Timber.d("changeLocation");
        if (canMakeChanges()) {
            if(!HLClient.getInstance().getCurrentUser().getLocation().equals(newLocation)) {
				HLClient.getInstance().setUserLocation(newLocation).then(new DoneCallback<Boolean>() {
					@Override
					public void onDone(Boolean result) {
						VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(), "MyAccount", "savedchanges");
					}
				});
				locationText.setText(newLocation);
			}
		}
	}


	/**
	 * The raw input is compared with and sent as the stored value. Only the displayed text goes
	 * through getPrettyPhoneNumber.
	 */
	public void changeMobilePhone(String newMobilePhone) {
        Timber.d("changeMobilePhone");
        if (canMakeChanges()) {
            if(!HLClient.getInstance().getCurrentUser().getMobilePhone().equals(newMobilePhone)) {
				HLClient.getInstance().setUserPhone(newMobilePhone).then(new DoneCallback<Boolean>() {
					@Override
					public void onDone(Boolean result) {
						VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(), "MyAccount", "savedchanges");
					}
				});
				mobilePhoneText.setText(PhoneUtils.getPrettyPhoneNumber(newMobilePhone));
			}
		}
	}

	/**
	 * Fields are disabled for the attempt. Every path that starts no request re-enables them here,
	 * and after a request they stay disabled until onPasswordChanged.
	 */
	public void changePassword(View view) {
		/*If we are OAuth 2 authorized, refuse to change password.*/
		if(HLClient.getInstance().getCurrentUser().getAuthType() == Account.AuthType.OAUTH_2) {
			return;
		}

		mPassword.setEnabled(false);
		mNewPassword.setEnabled(false);
		mConfNewPassword.setEnabled(false);

		// A null Editable is treated as an empty string so the checks below always have a value.
		String oldPwd = mPassword.getText()==null?"":mPassword.getText().toString();
		String newPwd = mNewPassword.getText()==null?"":mNewPassword.getText().toString();
		String confPwd = mConfNewPassword.getText()==null?"":mConfNewPassword.getText().toString();

		// Blank is tested first. New "  " with confirmation "  " matches but trims to empty, so it
		// reports blank. New "abc" with confirmation "abd" reports a mismatch.
		if (!newPwd.equals(confPwd)||newPwd.trim().equalsIgnoreCase("")) {

			if(newPwd.trim().equalsIgnoreCase("")){
				HLDialogFragment.newAlertInstance(
						R.string.ALERT_ERROR_HEADING, R.string.passwordBlank)
						.show(getSupportFragmentManager(), "passwordBlank");
				mPassword.setEnabled(true);
				mNewPassword.setEnabled(true);
				mConfNewPassword.setEnabled(true);
			} else {
				HLDialogFragment.newAlertInstance(
						R.string.empty, R.string.passwordMismatch)
						.show(getSupportFragmentManager(), "passwordMismatch");
				mPassword.setEnabled(true);
				mNewPassword.setEnabled(true);
				mConfNewPassword.setEnabled(true);
			}
		} else {
			if (canMakeChanges()) {
				// The "passwordProgress" tag is how onPasswordChanged finds this dialog to dismiss
				// it.
				DialogFragment progress = HLDialogFragment.newProgressInstance(R.string.passwordAlert);
				progress.show(getSupportFragmentManager(), "passwordProgress");
				HLClient.getInstance().setUserPassword(oldPwd, newPwd).then(new DoneCallback<Boolean>() {
					@Override
					public void onDone(Boolean result) {
						VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(), "MyAccount", "savedchanges");
					}
				});
			} else {
				mPassword.setEnabled(true);
				mNewPassword.setEnabled(true);
				mConfNewPassword.setEnabled(true);
			}
		}
	}

	public void onBackPressed() {
		Timber.d("onBackPressed");
		super.onBackPressed();
	}

	/**
	 * mAvatar is the only view registered for a context menu, so this always builds the avatar
	 * menu and marks it as showing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_avatar, menu);
		menu.setHeaderTitle(getResources().getString(R.string.changeAvatar));
		mShowingAvatarContextMenu = true;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		mShowingAvatarContextMenu = false;
	}

	/**
	 * Each of the three avatar items returns true to mark the selection handled. Cancel does
	 * nothing further.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.avatar_take_photo: {
				// Launch camera
				/*make sure we have camera permission*/
				if(PermissionsUtil.checkCameraPermission(this)) {
					startCameraActivityForResult();
				} else {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3);
				}
				return true;
			}

			case R.id.avatar_choose_existing:
					// Open gallery
					/*Storage permissions are only needed on pre Android Q systems*/
					if(Build.VERSION.SDK_INT >= 29 || (PermissionsUtil.checkStoragePermissions(this))){
						chooseExistingImage(this);
					}
					else{
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
					}

				return true;

			case R.id.avatar_cancel:
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * The file is created and stored before launch because EXTRA_OUTPUT makes the camera write
	 * into it, and result 200 reads the photo from mAvatarFile rather than from the returned
	 * intent.
	 */
	private void startCameraActivityForResult() {
		mAvatarFile = PictureManager.getInstance().createImageFileForAvatar(this);
		Uri imageUri = getUriFromFile(mAvatarFile);
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		grantUriPermission("com.example.app", imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(takePictureIntent, 200);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only a successful rename is relayed, as a DetailsChangeEvent, for other listeners.
	 */
	@Subscribe
	public void onNameChanged(NamedChangedEvent event) {
		if (event.isSuccess())
			EventBus.getDefault().post(new DetailsChangeEvent());

	}

	/**
	 * Every outcome dismisses the progress dialog, clears all three fields and re-enables them.
	 * Only the alert differs between outcomes.
	 */
	@Subscribe
	public void onPasswordChanged(PasswordChangedEvent event) {
		DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag("passwordProgress");
		if (frag != null) {
			frag.dismiss();
		}

		if (event.isSuccess()) {
			HLDialogFragment.newAlertInstance(R.string.success, R.string.passwordSuccess)
					.show(getSupportFragmentManager(), "passwordChanged");
			mPassword.setText(getResources().getString(R.string.empty));
			mNewPassword.setText(getResources().getString(R.string.empty));
			mConfNewPassword.setText(getResources().getString(R.string.empty));

			mPassword.setEnabled(true);
			mNewPassword.setEnabled(true);
			mConfNewPassword.setEnabled(true);

		} else {
			// A BallyhooException whose message equals the incorrectPassword string means the old
			// password was wrong. Other errors are checked for a policy failure next.
			if(event.getError() instanceof BallyhooException && (event.getError().getMessage().equals(getResources().getString(R.string.incorrectPassword)))) {
				HLDialogFragment.newAlertInstance(R.string.empty, R.string.wrongPassword)
						.show(getSupportFragmentManager(), "wrongPassword");
			} else {
				if (BallyhooExceptionDB.isInvalidPasswordException(event.getError())){
					// For a policy failure the alert shows whatever policy text mPasswordPolicy
					// currently holds.
					HLDialogFragment.newAlertInstance("", mPasswordPolicy.getText().toString())
							.show(getSupportFragmentManager(), "passwordPolicyError");
				} else {
					HLDialogFragment.newAlertInstance(R.string.ALERT_ERROR_HEADING, R.string.passwordError)
						.show(getSupportFragmentManager(), "passwordError");
				}
			}
			mPassword.setText(getResources().getString(R.string.empty));
			mNewPassword.setText(getResources().getString(R.string.empty));
			mConfNewPassword.setText(getResources().getString(R.string.empty));
			mPassword.setEnabled(true);
			mNewPassword.setEnabled(true);
			mConfNewPassword.setEnabled(true);
		}
	}


	/**
	 * The phone text was already updated in changeMobilePhone, so the result needs no handling.
	 */
	@Subscribe
	public void onPhoneChanged(PhoneChangedEvent event) {
	}

	@Subscribe
	public void onAvatarChanged(AvatarChangedEvent event) {
		// Re-enables the avatar disabled in changeAvatar, whatever the outcome. On success the
		// picture is reloaded from the user's avatar URL.
		mAvatar.setEnabled(true);
		if (event.isSuccess()) {
			Snackbar.make(mCoordLayout, getText(R.string.AVATAR_UPDATE_SUCCESS), Snackbar.LENGTH_LONG).show();
			PictureManager.getInstance().loadImageIntoView(HLClient.getInstance().getCurrentUser().getAvatar().getUrl(), mAvatar);
		} else {
			alertDialog(R.string.ALERT_ERROR_HEADING, R.string.avatarError, "avatarError");
		}
	}

	@Subscribe
	public void onPasswordPolicyRetrieved(PasswordPolicyRetrievedEvent event) {
		// This text is shown on screen and is also reused as the message of the invalid-password
		// alert.
		mPasswordPolicy.setText(event.getPolicy().getPasswordRequiredDescription());
	}

	@Override
	public void onUserRefreshed(RefreshUserEvent event) {
		// A failed refresh leaves the current layout as it is.
		if(event.isSuccess()) {
			setupAdaptableUI();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		/*3 is the camera permission request code*/
		if (requestCode == REQUEST_CODE_STORAGE || requestCode == 3) {
			if (PermissionsUtil.verifyPermissions(grantResults)) {
				//proceed with opening the gallery or the camera
				if (requestCode == REQUEST_CODE_STORAGE) {
					chooseExistingImage(this);
				}
				else {
					startCameraActivityForResult();
				}
			} else {

				//permissions were denied, but should we show a
				//dialog to explain in depth?
				if (shouldShowCameraOrStoragePermissionsSnackbar(requestCode)) {
					DialogFragment alert = HLDialogFragment.newAlertInstance(getResources().getString(R.string.permsExplanationReadStorageAlertTitle), getResources().getString(R.string.permsExplanationReadStorageAlertSubheader, ThemeManager.getInstance().getAppName(this)));
					alert.show(getSupportFragmentManager(), "storagePermsAlert");
				} else {
					//if it's storage, we'll show the snackbar.
					if (requestCode == REQUEST_CODE_STORAGE) {
						String message = getResources().getString(R.string.snackbarReadStoragePerms, ThemeManager.getInstance().getAppName(this));
						Snackbar.make(mCoordLayout, message, Snackbar.LENGTH_INDEFINITE)
								.setAction(R.string.snackbarPermsAction, view -> {
									//redirect to settings
									Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}).show();
					}
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored. Code 200 reads the camera file and code 100
		// reads the chooser's data URI.
		if (resultCode == RESULT_OK) {
			Uri filePath = Uri.EMPTY;

			PictureManager pm = PictureManager.getInstance();


			switch (requestCode) {
				/*Photo taken with the camera*/
				case 200:
					try {
						// Uri.fromFile throws NullPointerException for a null file. That happens
						// when mAvatarFile was never set, and the result is then dropped.
						filePath = Uri.fromFile(mAvatarFile);
					}
					catch(NullPointerException npe){
						Timber.e(npe, "avatar file was null");
						return;
					}
					break;

				/*Image picked from the media chooser*/
				case 100:
					filePath = data.getData();
					if(filePath == null){
						Timber.e("URI is null");
						return;
					}
					break;
			}
			try {
				// The EXIF orientation is read first so the bitmap can be rotated upright before
				// it is resized. Catching OutOfMemoryError covers large images, and a null bitmap
				// skips the upload.
				int orientation = pm.getRotationFromExifOrientation(getContentResolver(), filePath);
				Bitmap imageToSet = pm.resizeForAvatar(pm.rotateBitmap(pm.getBitmapFromUri(filePath), orientation));
				if (imageToSet != null) {
					changeAvatar(imageToSet);
				}

			} catch (IOException | OutOfMemoryError | NullPointerException e) {
				e.printStackTrace();
			}

		} //End if result is OK
	}

	/**
	 * The indefinite snackbar and the disabled avatar stay until onAvatarChanged reports back,
	 * which blocks a second pick mid-upload. The bitmap is compressed as JPEG at quality 50, and a
	 * null bitmap would send an empty array.
	 */
	private void changeAvatar(Bitmap imageToSet) {
		Snackbar.make(mCoordLayout, getResources().getText(R.string.imageChange), Snackbar.LENGTH_INDEFINITE).show();
		mAvatar.setEnabled(false);
		byte[] avatar = new byte[0];
		if (imageToSet != null) {
			avatar = PictureManager.getInstance().getJpegByteArrayFromBitmap(imageToSet, 50);
		}
		HLClient.getInstance().setUserAvatar(avatar).then(new DoneCallback<Boolean>() {
			@Override
			public void onDone(Boolean result) {
				VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(), "MyAccount", "savedchanges");
			}
		});
	}

	/**
	 * Edits go ahead only once the client's disclaimer is accepted. Otherwise a
	 * network-unavailable toast is shown and the caller stops.
	 */
	private boolean canMakeChanges() {
		if (hlClient.isDisclaimerAccepted()) {
			return true;
		} else {
			showToast(R.string.NETWORK_UNAVAILABLE);
			return false;
		}
	}

	@Override
	public void onDialogPositiveClick(HLDialogFragment dialog) {
		/*Figure out which ChangeAccountString callback this is for.*/
		if (TextUtils.equals(changingString, "name")) {
			changeName(dialog.getChangedAccountString());
		} else if (TextUtils.equals(changingString, "title")) {
			changeTitle(dialog.getChangedAccountString());
		} else if (TextUtils.equals(changingString, "location")) {
			changeLocation(dialog.getChangedAccountString());
		} else if (TextUtils.equals(changingString, "mobile_phone")) {
			changeMobilePhone(dialog.getChangedAccountString());
		}
	}

	/**
	 * Cancelling leaves the field unchanged and sends nothing.
	 */
	@Override
	public void onDialogNegativeClick(HLDialogFragment dialog) {
		/*NO-OP*/
	}
}
