package com.renvevex.lime.misc;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Phone number helpers over libphonenumber.
 */
public final class PhoneUtils {
    private static final String UNKNOWN_REGION = "ZZ";

    private PhoneUtils() {
    }

    /**
     * The region (such as "US" or "GB") of a number typed in international form, starting with
     * "+". A complete number gives its own region ("+1 416 …" is "CA"); a partial one gives the
     * main region of its country calling code ("+44" is "GB"). Null when no calling code is
     * recognised.
     */
    public static String getCountryCode(String textStartingWithPlus) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(textStartingWithPlus, UNKNOWN_REGION);
            String region = util.getRegionCodeForNumber(number);
            if (region != null && !UNKNOWN_REGION.equals(region)) {
                return region;
            }
        } catch (NumberParseException e) {
            // Too short to parse yet; fall back to the calling code.
        }

        String digits = textStartingWithPlus.replaceAll("[^0-9]", "");
        // Calling codes are 1 to 3 digits and none is a prefix of another.
        for (int length = 1; length <= Math.min(3, digits.length()); length++) {
            String region = util.getRegionCodeForCountryCode(Integer.parseInt(digits.substring(0, length)));
            if (!UNKNOWN_REGION.equals(region)) {
                return region;
            }
        }
        return null;
    }

    /**
     * The number in international format ("+1 650-253-0000"), or the text unchanged when it does
     * not parse as an international number.
     */
    public static String getPrettyPhoneNumber(String phoneNumber) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(phoneNumber, UNKNOWN_REGION);
            return util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return phoneNumber;
        }
    }
}
