package com.renvevex.lime.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A TextInputLayout around its own PhoneNumberEditText (tagged "phone_edit_text_tag"), so a layout
 * declares it without a child. The label and error come from the TextInputLayout.
 */
public class PhoneNumberTextInputLayout extends TextInputLayout {
    private PhoneNumberEditText mEditText;

    public PhoneNumberTextInputLayout(Context context) {
        super(context);
        init(context);
    }

    public PhoneNumberTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhoneNumberTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mEditText = new PhoneNumberEditText(context);
        mEditText.setTag("phone_edit_text_tag");
        mEditText.setId(View.generateViewId());
        addView(mEditText);
    }

    /**
     * The text as typed, formatting included; never null.
     */
    public String getText() {
        return mEditText.getText() == null ? "" : mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    @Nullable
    public String getCountryCode() {
        return mEditText.getCountryCode();
    }

    public boolean isValidNumber() {
        return mEditText.isValidNumber();
    }

    /**
     * The number in E.164 form ("+16502530000") as sent to the server, or "" when it does not
     * parse.
     */
    public String getFormattedNumber() {
        return mEditText.getFormattedNumber(PhoneNumberEditText.Format.E164);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }

    public void setPhoneOnFocusChangeListener(OnFocusChangeListener listener) {
        mEditText.setOnFocusChangeListener(listener);
    }

    public int getPhoneNumberViewId() {
        return mEditText.getId();
    }
}
