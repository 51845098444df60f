/*
 * Phone-number input whose formatting follows a country code. The code starts as the device
 * locale's country, switches to whatever PhoneUtils derives from a number typed with a leading
 * plus, and falls back to the locale when the field is cleared. Each code change swaps in a new
 * PhoneNumberFormattingTextWatcher for that country. Validation and formatting parse the current
 * text with libphonenumber against the same code.
 */
package com.renvevex.lime.widget;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.renvevex.lime.misc.PhoneUtils;

import java.util.Objects;

import timber.log.Timber;

/**
 * A custom {@link TextInputEditText} implementation that corresponds to entering phone number.
 */
public class PhoneNumberEditText extends TextInputEditText {
    @Nullable
    private String mCountryCode;

    @Nullable
    private TextWatcher formattingTextWatcher;

    public PhoneNumberEditText(Context context) {
        super(context);
        init();
    }

    public PhoneNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhoneNumberEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Nullable
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Returns the parsed phone number.
     */
    private Phonenumber.PhoneNumber getParsedPhoneNumber() {
        PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
        String rawInput = getText() == null ? "" : getText().toString().trim();

        // Stays null when parsing fails, for example on letters-only text; isValidNumber reads
        // null as invalid and getFormattedNumber as an empty result.
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = numberUtil.parse(rawInput, mCountryCode);
        } catch (NumberParseException e) {
            Timber.d("^^^^ %s", e.toString());
        }

        return phoneNumber;
    }

    /**
     * Returns whether the entered phone number is a valid phone number for the currently set country code.
     */
    public boolean isValidNumber() {
        Phonenumber.PhoneNumber number = getParsedPhoneNumber();
        return number != null && PhoneNumberUtil.getInstance().isValidNumber(number);
    }

    /**
     * Returns the formatted phone number in format defined by param {@code phoneFormat} or empty string if phone number
     * does not parse, for example "abc".
     */
    public String getFormattedNumber(Format phoneFormat) {
        Phonenumber.PhoneNumber number = getParsedPhoneNumber();
        // The Format constant is mapped to libphonenumber's PhoneNumberFormat by name, so each
        // constant must match a name there exactly or valueOf throws IllegalArgumentException.
        return number == null ? "" : PhoneNumberUtil.getInstance().format(number,
                PhoneNumberUtil.PhoneNumberFormat.valueOf(phoneFormat.name()));
    }

    private void init() {
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        setImeOptions(EditorInfo.IME_ACTION_NEXT);
        setInputType(InputType.TYPE_CLASS_PHONE);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        // The detecting watcher is added before resetCountryCode installs the formatting watcher,
        // so it is notified first on each edit.
        addTextChangedListener(new CountryCodeDetectingTextWatcher());

        resetCountryCode();
    }

    private void resetCountryCode() {
        // Android N and earlier read the single deprecated locale field; newer versions take the
        // first entry of the locale list.
        setCountryCode(Build.VERSION.SDK_INT > Build.VERSION_CODES.N
                ? getResources().getConfiguration().getLocales().get(0).getCountry()
                : getResources().getConfiguration().locale.getCountry());
    }

    /**
     * Sets a given country code and updates formatting according to the new country code.
     */
    public void setCountryCode(@Nullable String countryCode) {
        // The equality check keeps the watcher from being rebuilt on every keystroke while the
        // typed prefix keeps yielding the same code; null is allowed and compared without error.
        if (!Objects.equals(mCountryCode, countryCode)) {
            mCountryCode = countryCode;

            if (formattingTextWatcher != null) {
                removeTextChangedListener(formattingTextWatcher);
            }
            addTextChangedListener(formattingTextWatcher =
                    new PhoneNumberFormattingTextWatcher(mCountryCode));
            // Running the new watcher once by hand reformats the text already in the field for the
            // new country, instead of waiting for the next edit.
            formattingTextWatcher.afterTextChanged(getText());
        }
    }

    public enum Format {
        E164, INTERNATIONAL, NATIONAL, RFC3966
    }

    private final class CountryCodeDetectingTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A lone '+' is not enough to look up a code. From two characters on, such as '+4',
            // the text is passed on, and a null result leaves the current code as it is.
            if (s.length() >= 2 && s.charAt(0) == '+') {
                String code = PhoneUtils.getCountryCode(s.toString());
                if (code != null) {
                    setCountryCode(code);
                }
            } else if (s.length() == 0) {
                resetCountryCode();
            }
        }
    }
}
