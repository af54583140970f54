/*
 * Wraps a libphonenumber number and gives its region, calling code, area code and E164 form. The
 * one-argument constructor keeps only the text it is given, so that toString can print it inside a
 * GCPhoneNumberException message.
 */
package com.calderix.GCPhoneUtil;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * A phone number parsed with libphonenumber, or, from the one-argument constructor, a number kept
 * as given so that an error can name it.
 */
public class GCPhoneNumber {
    /**
     * One shared libphonenumber instance serves every GCPhoneNumber.
     */
    private static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final String rawNumber;
    private final Phonenumber.PhoneNumber number;

    /**
     * isoCode is the region of a number written without its country code.
     *
     * @throws IllegalArgumentException if libphonenumber cannot parse the number
     */
    public GCPhoneNumber(String number, String isoCode) {
        this.rawNumber = number;
        try {
            this.number = phoneUtil.parse(number, isoCode);
        } catch (NumberParseException e) {
            // The checked parse error becomes unchecked, keeping its message and its cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public GCPhoneNumber(String number) {
        this.rawNumber = number;
        this.number = null;
    }

    public String getCountryIso() {
        return phoneUtil.getRegionCodeForNumber(number);
    }

    public String getCountryCode() {
        return Integer.toString(number.getCountryCode());
    }

    /**
     * "" where the number has no geographical area code.
     */
    public String getAreaCode() {
        String national = phoneUtil.getNationalSignificantNumber(number);
        // For +1 202 555 0100 the national significant number is 2025550100 and the geographical
        // area code length is 3, giving "202".
        return national.substring(0, phoneUtil.getLengthOfGeographicalAreaCode(number));
    }

    @Override
    public String toString() {
        if (number == null) {
            return rawNumber;
        }
        // For example "(202) 555-0143" parsed with region US prints as "+12025550143".
        return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}
