package com.renvevex.lime.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;

import org.robolectric.RuntimeEnvironment;

import com.renvevex.lime.misc.PhoneUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneNumberTextInputLayoutTest {

    /** Typing an international number switches the field's country and gives E.164 for the server. */
    @Test
    public void internationalNumberSetsCountryAndFormats() {
        PhoneNumberTextInputLayout layout = new PhoneNumberTextInputLayout(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_MaterialComponents_Light));

        layout.setText("+44 20 7183 8750");
        assertEquals("GB", layout.getCountryCode());
        assertTrue(layout.isValidNumber());
        assertEquals("+442071838750", layout.getFormattedNumber());

        layout.setText("+1 416 555 0123");
        assertEquals("CA", layout.getCountryCode());

        layout.setText("+1 416");
        assertFalse(layout.isValidNumber());
    }

    /** A partial number still gives its calling code's region; unknown codes give none. */
    @Test
    public void countryCodeAndPrettyNumber() {
        assertEquals("US", PhoneUtils.getCountryCode("+1"));
        assertEquals("DE", PhoneUtils.getCountryCode("+49 3"));
        assertNull(PhoneUtils.getCountryCode("+999"));

        assertEquals("+1 650-253-0000", PhoneUtils.getPrettyPhoneNumber("+16502530000"));
        assertEquals("not a number", PhoneUtils.getPrettyPhoneNumber("not a number"));
    }
}
