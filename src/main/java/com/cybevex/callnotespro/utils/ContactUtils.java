package com.cybevex.callnotespro.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactUtils {

    /**
     * The phone number a OneNote page title starts with (the sync names each page after its note's
     * number, followed by the contact's name). A title that starts with no number is taken whole.
     */
    public static String getNumberFromTitle(String title) {
        Matcher matcher = Pattern.compile("^\\s*(\\+?[\\d\\s()\\-]*\\d)").matcher(title);
        return matcher.find() ? matcher.group(1).trim() : title.trim();
    }
}
