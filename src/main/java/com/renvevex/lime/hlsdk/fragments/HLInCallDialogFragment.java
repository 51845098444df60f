/*
 * Builds every in-call dialog from one DialogFragment, where the Bundle "type" argument set by a
 * static factory method decides what onCreateDialog constructs. Button presses and cancellations
 * go to the host activity through HLDialogListener, which onAttach takes from the context. Every
 * callback is null-checked, so a host that does not implement the interface just gets no
 * callbacks. The tag used when showing the fragment also matters, because onCancel turns
 * cancellation into a positive or negative callback for two of the tag constants.
 */
package com.renvevex.lime.hlsdk.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.InCallBigButton;

import timber.log.Timber;

public class HLInCallDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * These are tags for showing the fragment; onCancel compares the tag with
	 * GIVER_CAMERA_MENU_TAG and RECEPTION_REQUEST_TAG, so a dialog shown under one of those
	 * reports its cancellation to the listener.
	 */
	public static final String IMAGE_NOT_FOUND_TAG = "image_not_found";
	public static final String RECEPTION_REQUEST_TAG = "reception_request";
	public static final String GIVER_CAMERA_MENU_TAG = "automatic_giver_camera";
	public static final String STORAGE_PERMS_TAG = "storage_perms_alert";
	public static final String PICK_PARTICIPANT_FOR_ROLE_TAG = "pick_participant_for_role";

	/**
	 * This stays empty until a reception-request dialog is built, then holds its "userId" argument
	 * so listeners can read it through getUserId.
	 */
	private String userId = "";
	private String userDisplayName = "";

	/**
	 * Set in onAttach, and left null when the host context does not implement HLDialogListener.
	 */
	private HLDialogListener hlDialogListener;
	private static final String ALERT_PICK_PARTICIPANT_FOR_ROLE = "alert_pick_participant_for_role";

	public HLInCallDialogFragment() {}

	/**
	 * Title and message are string resource ids, which are resolved only when onCreateDialog
	 * builds the dialog.
	 */
	public static HLInCallDialogFragment newAlertInstance(
			int titleResId, int messageResId) {
		HLInCallDialogFragment f = new HLInCallDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", titleResId);
		args.putInt("message", messageResId);
		args.putString("type", "alert");
		f.setArguments(args);
		return f;
	}


	/**
	 * This overload stores plain strings under the same "title" and "message" keys, and the
	 * distinct "alertString" type tells onCreateDialog to read them with getString rather than
	 * getInt.
	 */
	public static HLInCallDialogFragment newAlertInstance(String title, String message) {
		HLInCallDialogFragment f = new HLInCallDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("type", "alertString");
		f.setArguments(args);
		return f;
	}

	/**
	 * The dialog's accept and decline buttons notify the listener, which can call getUserId on the
	 * fragment to learn which user asked to join.
	 */
	public static HLInCallDialogFragment newAlertReceptionVideoRequest(String displayName, String avatarUrl, String userId) {
		HLInCallDialogFragment f = new HLInCallDialogFragment();
		Bundle args = new Bundle();
		args.putString("displayName", displayName);
		args.putString("avatarUrl", avatarUrl);
		args.putString("userId", userId);
		args.putString("type", "alertReceptionVideoRequest");
		f.setArguments(args);
		return f;
	}

	public static HLInCallDialogFragment newAlertBackgroundBad() {
		HLInCallDialogFragment f = new HLInCallDialogFragment();
		Bundle args = new Bundle();
		args.putString("type", "alertBackgroundBad");
		f.setArguments(args);
		return f;
	}

	public static HLInCallDialogFragment newAlertPickParticipantForRole(String explanationText) {
		HLInCallDialogFragment f = new HLInCallDialogFragment();
		Bundle args = new Bundle();
		args.putString("type", ALERT_PICK_PARTICIPANT_FOR_ROLE);
		args.putString("explanationText", explanationText);
		f.setArguments(args);
		return f;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Each branch reads the arguments again, so they must be set (normally by a factory
		// method) before the dialog is created.
		if (TextUtils.equals(getArguments().getString("type"), "alert")) {
			// OK on both plain alerts goes to this fragment's onClick, which is empty, so pressing
			// it only dismisses the dialog.
			return new AlertDialog.Builder(getActivity())
					.setTitle(getArguments().getInt("title"))
					.setMessage(getArguments().getInt("message"))
					.setPositiveButton(android.R.string.ok, this)
					.create();
		} else if (TextUtils.equals(getArguments().getString("type"), "alertString")) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(getArguments().getString("title"))
					.setMessage(getArguments().getString("message"))
					.setPositiveButton(android.R.string.ok, this)
					.create();
		}
		else if (TextUtils.equals(getArguments().getString("type"), "alertWithLink")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getArguments().getInt("title"));
			builder.setMessage(getArguments().getInt("message"));
			// The link is a string resource id, formatted with the package-name string as its
			// single argument and then opened with ACTION_VIEW.
			builder.setPositiveButton(getResources().getString(R.string.UPDATE), (dialog, which) ->
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(getArguments().getInt("link"), "com.renvevex.lime.hlsdk")))));
			return builder.create();
		}
		else if (TextUtils.equals(getArguments().getString("type"), "alertReceptionVideoRequest")) {
			// Stored before the view is built so that getUserId returns the right value when
			// accept or decline fires.
			userId = getArguments().getString("userId");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
			// Inflated with a null parent because the AlertDialog supplies its own container,
			// which is why the lint warning is suppressed.
			@SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.participant_request_layout, null);

			PictureManager.getInstance().loadImageIntoView(getArguments().getString("avatarUrl"), (AppCompatImageView) dialogView.findViewById(R.id.avatar));
			dialogView.findViewById(R.id.decline_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (HLInCallDialogFragment.this.hlDialogListener != null) {
						HLInCallDialogFragment.this.hlDialogListener.onDialogNegativeClick(HLInCallDialogFragment.this);
					}
				}
			});

			dialogView.findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (HLInCallDialogFragment.this.hlDialogListener != null) {
						HLInCallDialogFragment.this.hlDialogListener.onDialogPositiveClick(HLInCallDialogFragment.this);
					}
				}
			});

			((TextView) dialogView.findViewById(R.id.participant_wants_to_join_text)).setText(getString(R.string.ALLOW_PARTICIPANT_TO_JOIN_MESSAGE, getArguments().getString("displayName")));
			builder.setView(dialogView);
			// Neither the back button nor a touch outside closes this dialog, so the user has to
			// press accept or decline. Those buttons only notify the listener and never dismiss,
			// which leaves closing the dialog to the listener.
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);

			return dialog;

		} else if (TextUtils.equals(getArguments().getString("type"), "alertBackgroundBad")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
			@SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.giver_camera_control_hint, null);

			// Choosing receiver-only is reported as positive and choosing the merged view as
			// negative, and both dismiss the dialog after notifying.
			dialogView.findViewById(R.id.receiver_only_container).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Timber.d("andrsdk-76");
					if (HLInCallDialogFragment.this.hlDialogListener != null) {
						HLInCallDialogFragment.this.hlDialogListener.onDialogPositiveClick(HLInCallDialogFragment.this);
					}
					HLInCallDialogFragment.this.dismiss();
				}
			});

			dialogView.findViewById(R.id.merged_view_container).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Timber.d("andrsdk-76");
					if (HLInCallDialogFragment.this.hlDialogListener != null) {
						HLInCallDialogFragment.this.hlDialogListener.onDialogNegativeClick(HLInCallDialogFragment.this);
					}
					HLInCallDialogFragment.this.dismiss();
				}
			});

			builder.setView(dialogView);
			return builder.create();
		} else if (TextUtils.equals(getArguments().getString("type"), ALERT_PICK_PARTICIPANT_FOR_ROLE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
			@SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.pick_participant_for_role_layout, null);

			TextView explanationText = dialogView.findViewById(R.id.role_selection_explanation_text);
			dialogView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HLInCallDialogFragment.this.dismiss();
				}
			});

			explanationText.setText(getArguments().getString("explanationText"));
			InCallBigButton participantLeftContainer = dialogView.findViewById(R.id.participant_left_container);
			// Button headers show the names of remote participants 0 and 1; any exception while
			// reading a name leaves that header blank instead of failing to build the dialog.
			try {
				participantLeftContainer.setHeaderText(((StateParticipant) HLGssVideoManager.getInstance().getRemoteParticipants().get(0)).getName());
			} catch (Exception e) {
				participantLeftContainer.setHeaderText("");
			}
			// The left button reports negative and the right button reports positive, so the
			// listener maps negative to participant index 0 and positive to index 1.
			participantLeftContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (HLInCallDialogFragment.this.hlDialogListener != null) {
						HLInCallDialogFragment.this.hlDialogListener.onDialogNegativeClick(HLInCallDialogFragment.this);
					}
					HLInCallDialogFragment.this.dismiss();
				}
			});
			InCallBigButton participantRightContainer = dialogView.findViewById(R.id.participant_right_container);
			try {
				participantRightContainer.setHeaderText(((StateParticipant) HLGssVideoManager.getInstance().getRemoteParticipants().get(1)).getName());
			} catch (Exception e) {
				participantRightContainer.setHeaderText("");
			}
			participantRightContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (HLInCallDialogFragment.this.hlDialogListener != null) {
						HLInCallDialogFragment.this.hlDialogListener.onDialogPositiveClick(HLInCallDialogFragment.this);
					}
					HLInCallDialogFragment.this.dismiss();
				}
			});

			builder.setView(dialogView);
			return builder.create();
		} else {
			// Any other type, including a missing one, falls through to a non-cancelable spinner
			// whose text is the "message" resource id.
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(getString(getArguments().getInt("message")));
			dialog.setCancelable(false);
			return dialog;
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		try {
			// If the host does not implement HLDialogListener the cast throws ClassCastException,
			// which is logged, and the listener stays null.
			hlDialogListener = (HLDialogListener) context;
		} catch (ClassCastException e) {
			Timber.e(e, "%s must implement HLDialogListener", context.toString());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling the giver-camera menu counts as the positive choice and cancelling a
		// reception request counts as a decline; cancelling under any other tag reports nothing.
		if (getTag() != null && getTag().equals(GIVER_CAMERA_MENU_TAG)) {
			if (hlDialogListener != null) {
				hlDialogListener.onDialogPositiveClick(this);
			}
		} else if (getTag() != null && getTag().equals(RECEPTION_REQUEST_TAG)) {
			if (hlDialogListener != null) {
				hlDialogListener.onDialogNegativeClick(this);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Returns the "userId" of the last reception-request dialog this instance built, or an empty
	 * string for every other dialog type.
	 */
	public String getUserId() {
		return userId;
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}


	/**
	 * Each callback receives the fragment itself, so the host can check getTag or getUserId to
	 * tell which dialog answered.
	 */
	public interface HLDialogListener {
		void onDialogPositiveClick(HLInCallDialogFragment dialog);
		void onDialogNegativeClick(HLInCallDialogFragment dialog);
	}
}
