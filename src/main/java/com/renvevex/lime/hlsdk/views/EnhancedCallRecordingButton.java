/*
 * Button that shows whether the call is being recorded and opens a dropdown to change that. A tap
 * flips the arrow to point up and shows a popup holding one button; its label and action toggle
 * recording in HLGssVideoManager. Tapping the button again, tapping outside, or choosing the
 * option dismisses the popup. The icon, text colour and arrow are then redrawn from the current
 * recording setting. The popup's touch interceptor and the button's touch listener share
 * touchTime, so a touch the popup already saw is not taken as a new click on the button.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class EnhancedCallRecordingButton extends AppCompatButton implements View.OnClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {

	/**
	 * Event time of the last touch seen by the popup's interceptor; it stays 0 until a popup has
	 * been shown.
	 */
	long touchTime = 0;
	Context context;
	PopupWindow popupWindow;
	boolean showingPopupWindow;

	public EnhancedCallRecordingButton(Context context) {
		super(context);
		this.context = context;
		setOnClickListener(this);
		setOnTouchListener(this);
	}

	public EnhancedCallRecordingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOnClickListener(this);
		setOnTouchListener(this);
	}

	public EnhancedCallRecordingButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		setOnClickListener(this);
		setOnTouchListener(this);
	}

	public void updateView(boolean isRecording) {
		updateView(isRecording, false);
	}

	/**
	 * While recording it shows the record icon with red text, otherwise the no-record icon with
	 * white text; the end arrow points up only while the dropdown is expanded.
	 */
	public void updateView(boolean isRecording, boolean isExpanded) {
		int drawableEndRes = isExpanded ? R.drawable.ic_arrow_drop_up_white_24dp : R.drawable.ic_arrow_drop_down_white_24dp;
		if (isRecording) {
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record, 0, drawableEndRes, 0);
			setTextColor(ContextCompat.getColor(context, R.color.telestration_red));
		} else {
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_no_record, 0, drawableEndRes, 0);
			setTextColor(ContextCompat.getColor(context, android.R.color.white));
		}
	}

	@Override
	public void onClick(View view) {
		// A second tap while the popup is open only dismisses it, and onDismiss then restores the
		// downward arrow.
		if (showingPopupWindow && popupWindow != null) {
			popupWindow.dismiss();
			return;
		}

		updateView(HLGssVideoManager.getInstance().isRecordingEnabled(), true);

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Button button = (Button)layoutInflater.inflate(R.layout.rec_dropdown, null);
		if (HLGssVideoManager.getInstance().isRecordingEnabled()) {
			button.setText(context.getString(R.string.do_not_record));
		} else {
			button.setText(context.getString(R.string.record_this_session));
		}

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				HLGssVideoManager.getInstance().setRecordingSettings(!HLGssVideoManager.getInstance().isRecordingEnabled());
				showingPopupWindow = false;
				popupWindow.dismiss();
			}
		});

		popupWindow = new PopupWindow(button, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(this);
		showingPopupWindow = true;
		popupWindow.showAsDropDown(view);

		popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent copy) {
				touchTime = copy.getEventTime();
				return false;
			}
		});
	}
	@Override
	public void onDismiss() {
		showingPopupWindow = false;
		updateView(HLGssVideoManager.getInstance().isRecordingEnabled());
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Returning true consumes the event, so a touch whose time matches the one the popup
		// interceptor just recorded never reaches onClick and does not reopen the popup.
		return motionEvent.getEventTime() == touchTime;
	}
}
