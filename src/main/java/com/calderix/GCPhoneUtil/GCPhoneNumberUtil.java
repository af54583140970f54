package com.calderix.GCPhoneUtil;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Normalizes phone numbers relative to one device number, which is fixed at construction and
 * supplies the default country and area code for local numbers.
 */
public class GCPhoneNumberUtil {
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private GCPhoneNumber deviceNumber;

    /**
     * Only an IllegalArgumentException from GCPhoneNumber is turned into
     * DEVICE_NUMBER_PARSE_ERROR, carrying the raw deviceNum; any other exception passes through
     * unchanged.
     */
    public GCPhoneNumberUtil (String deviceNum, String isoCode) throws GCPhoneNumberException {
        try {
            deviceNumber = new GCPhoneNumber(deviceNum, isoCode);
        } catch (IllegalArgumentException e) {
            throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.DEVICE_NUMBER_PARSE_ERROR, deviceNum);
        }
    }

    /**
     * Normalizes phone numbers to E164 format
     * E164 is international format with no special characters. (except leading +)
     *
     * NORMALIZATION RULES
     *
     * Tenets:
     *      1: All phone numbers should be normalized to E164 format.
     *      2: All phone numbers should be parsable
     *
     * Rules:
     *      A: If a number has a leading +, it is parsed as an international number and must be valid.
     *      B: Otherwise if the number is a possible number in the device's country, it is normalized as a number
     *         of that country, prefixed with the device's area code if it is only valid that way.
     *      C: Lastly throw an error - the number is not possible in the device's country.
     *
     * The goal here is to (Tenet 1) have one canonical format for phone numbers, such that
     * all numbers of the same type are equal so that they can be checked via simple string equality.
     *
     * @param phoneNumber the raw phone number
     * @return String a normalized phoneNumber in E164 format
     * @throws GCPhoneNumberException if the number cannot be normalized
     */
    public String toE164(String phoneNumber) throws GCPhoneNumberException {
        // This runs before any parsing, so hasLeadingPlus never sees an empty string when it reads
        // charAt(0). A null phoneNumber throws NullPointerException here rather than a
        // GCPhoneNumberException.
        if (phoneNumber.length() < 3) { throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.TOO_SHORT, deviceNumber, new GCPhoneNumber(phoneNumber)); }

        String normalized;

        if (hasLeadingPlus(phoneNumber)) { //A
            normalized = parseAsLeadingPlus(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } else if (possibleInDeviceCountry(phoneNumber)) { //B
            // A number can be possible (its length fits) but not valid. Such a number falls
            // through to the area-code retry below instead of being rejected.
            if (validInDeviceCountry(phoneNumber)) {
                normalized = parseAsSameCountry(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            } else {
                String deviceAreaCode = deviceNumber.getAreaCode();
                // The area code is joined as plain text. For example, area code "202" and input
                // "5550100" give "2025550100", which is then checked again as a full national
                // number.
                String areaCodeNumber = deviceAreaCode + phoneNumber;
                if (validInDeviceCountry(areaCodeNumber)) {
                    normalized = parseAsSameCountry(areaCodeNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                } else {
                    // The number is possible in the device country but is valid neither alone nor
                    // with the device's area code.
                    throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.UNRECOGNIZED_NUMBER, deviceNumber, new GCPhoneNumber(phoneNumber));
                }
            }
        } else { //C
            throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.INVALID_FOR_DEVICE_COUNTRY, deviceNumber, new GCPhoneNumber(phoneNumber));
        }
        return normalized;
    }

    public String getCountryCode() {
        return deviceNumber.getCountryCode();
    }

    public String getAreaCode() {
        return deviceNumber.getAreaCode();
    }

    private boolean hasLeadingPlus(String phoneNumber) {
        return phoneNumber.charAt(0) == '+';
    }
    
    private String parseAsLeadingPlus(String phoneNumber, PhoneNumberUtil.PhoneNumberFormat phoneNumberFormat) throws GCPhoneNumberException {
        Phonenumber.PhoneNumber number;
        try {
            // With a null region, libphonenumber only accepts numbers that carry their own country
            // code. The leading + that toE164 has already checked provides it.
            number = phoneUtil.parse(phoneNumber, null);
        } catch (NumberParseException e) {
            throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.PARSE_ERROR_LEADING_PLUS, deviceNumber, new GCPhoneNumber(phoneNumber));
        }
        // A parse failure here gives PARSE_ERROR_LEADING_PLUS. A number that parses but is not
        // valid gives INVALID_FOR_DEVICE_COUNTRY.
        if (phoneUtil.isValidNumber(number)) {
            return phoneUtil.format(number, phoneNumberFormat);
        } else {
            //Plus sign at beginning means an international number, so throw an error if it is not valid.
            throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.INVALID_FOR_DEVICE_COUNTRY, deviceNumber, new GCPhoneNumber(phoneNumber));
        }
    }

    private String parseAsSameCountry(String phoneNumber, PhoneNumberUtil.PhoneNumberFormat phoneNumberFormat) throws GCPhoneNumberException {
        Phonenumber.PhoneNumber number;
        try {
            number = phoneUtil.parse(phoneNumber, deviceNumber.getCountryIso());
        } catch (NumberParseException e) {
            throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.PARSE_ERROR, deviceNumber, new GCPhoneNumber(phoneNumber));
        }
        if (phoneUtil.isValidNumber(number)) {
            return phoneUtil.format(number, phoneNumberFormat);
        } else {
            throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.INVALID_FOR_DEVICE_COUNTRY, deviceNumber, new GCPhoneNumber(phoneNumber));
        }
    }

    /**
     * isPossibleNumber is a looser length-based check than isValidNumber, so rule B can pass here
     * and still fail validInDeviceCountry.
     */
    private boolean possibleInDeviceCountry(String phoneNumber) {
        return phoneUtil.isPossibleNumber(phoneNumber, deviceNumber.getCountryIso());
    }

    /**
     * A parse failure returns false instead of throwing, so toE164 can go on to retry with the
     * area code prefixed.
     */
    private boolean validInDeviceCountry(String phoneNumber) {
        Phonenumber.PhoneNumber number;
        try {
            number = phoneUtil.parse(phoneNumber, deviceNumber.getCountryIso());
        } catch (NumberParseException e) {
            return false;
        }
        return phoneUtil.isValidNumber(number);
    }

    @Override
    public String toString()
    {
        return deviceNumber.toString();
    }

    /**
     * Only builds one device number from a string and prints it; no normalization is exercised.
     */
    public static void main(String[] args) throws GCPhoneNumberException {
        GCPhoneNumber deviceNumber = new GCPhoneNumber("00 1 202 555 0100", "GB");
        System.out.println(deviceNumber.toString());
    }
}
