/*
 * Static text helpers: readable byte sizes and durations, ISO and locale date formatting through
 * shared formatter instances, mapping bytes onto a lowercase alphanumeric alphabet, and small
 * string and byte-prefix tests.
 */
package com.dalletra.encmanlite.common;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TextUtil
{
    /**
     * Eight copies of a 36-char alphabet, 288 chars in all. encodeAsPlainChars reaches only
     * indexes 0 to 128, because Math.abs of a byte is at most 128.
     */
    public static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789" +
            "abcdefghijklmnopqrstuvwxyz0123456789" +
            "abcdefghijklmnopqrstuvwxyz0123456789" +
            "abcdefghijklmnopqrstuvwxyz0123456789" +
            "abcdefghijklmnopqrstuvwxyz0123456789" +
            "abcdefghijklmnopqrstuvwxyz0123456789" +
            "abcdefghijklmnopqrstuvwxyz0123456789" +
            "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * The pattern has no time zone, so formatting and parsing use the default zone. All callers
     * share these static instances.
     */
    public static SimpleDateFormat dateFormatterIso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static DateFormat dateFormatterDateTimeMedium = SimpleDateFormat.getDateTimeInstance(
            SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
    public static DateFormat dateFormatterDateTimeShort = SimpleDateFormat.getDateTimeInstance(
            SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
    
    public static String sizeToString (long size)
    {
        // Fewer decimals are shown as the value grows. 1536 gives 1.5 KB and 50000 gives 48.8 KB.
        // 500000 gives 488 KB by integer division, and 5000000 gives 4.77 MB.
        if (size < 1024)
            return size + " Byte";
        else if (size < 10*1024)
            return (Math.round(size * 100f / 1024f) / 100f) + " KB";
        else if (size < 100*1024)
            return (Math.round(size * 10f / 1024f) / 10f) + " KB";
        else if (size < 1024*1024)
            return (size / 1024) + " KB";
        else if (size < 10*1024*1024)
            return (Math.round(size * 100f / 1024f / 1024f) / 100f) + " MB";
        else if (size < 100*1024*1024)
            return (Math.round(size * 10f / 1024f / 1024f) / 10f) + " MB";
        else if (size < 1024*1024*1024)
            return (Math.round(size / 1024f / 1024f)) + " MB";
        else
            return (Math.round(size * 100f / 1024f / 1024f / 1024f) / 100f) + " GB";
    }

    public static String secondsToString (int seconds)
    {
        String ret;
        // The test is strictly greater, so exactly 3600 seconds renders as 60:00. 3661 gives
        // 01:01:01, and 75 gives 01:15.
        if (seconds > 3600) {
            ret = String.format("%02d:%02d:%02d", 
                seconds / 3600, (seconds % 3600) / 60, (seconds % 60)); 
        }
        else {
            ret = String.format("%02d:%02d", 
                seconds / 60, (seconds % 60)); 
        }
        return ret; 
    }

    public static boolean isEmpty (String text)
    {
        // Whitespace-only text counts as empty too.
        if (text == null || text.trim().length() == 0)
            return true;
        return false;
    }
    
    public static String formatDateIso (long dateAsLong)
    {
        return dateFormatterIso.format(new Date(dateAsLong));
    }
    
    public static String formatDateIso (Date date)
    {
        return dateFormatterIso.format(date);
    }

    public static Date parseDateIso (String dateAsString)
    {
        Date ret;
        try {
            ret = dateFormatterIso.parse(dateAsString);
        }
        catch (ParseException e) {
            // A parse failure is logged and yields null, so callers have to check for null.
            Log.e("encmanlite.UI", "TextUtil.parseDateIso", e);
            ret = null;
        }
        return ret;
    }

    public static String formatDateMedium (long dateAsLong)
    {
        // 0 stands for no date and shows as a dash; formatDateShort shows it as an empty string
        // instead.
        return dateAsLong == 0 ? "-" : dateFormatterDateTimeMedium.format(new Date(dateAsLong));
    }

    public static String formatDateShort (long dateAsLong)
    {
        return dateAsLong == 0 ? "" : dateFormatterDateTimeShort.format(new Date(dateAsLong));
    }

    public static String encodeAsPlainChars (byte[] data)
    {
        StringBuilder sb = new StringBuilder();

        for (byte b : data) {
            // Byte -5 maps to index 5, which is f, and byte 40 maps to index 40, which is e in the
            // second copy. Bytes of equal magnitude but opposite sign give the same char.
            int index = Math.abs(b) % CHARS.length();
            sb.append(CHARS.charAt(index));
        }
        return sb.toString();
    }

    /**
     * Return a String that represents the common start of two strings.
     */
    public static String getCommonStart (String text1, String text2)
    {
        StringBuilder sb = new StringBuilder();
        // Stops at the first differing char; for example, abcd and abxy give ab.
        for (int i = 0; i < Math.min(text1.length(), text2.length()); i++) {
            if (text1.charAt(i) == text2.charAt(i))
                sb.append(text1.charAt(i));
            else
                break;
        }
        return sb.toString();
    }

    public static boolean startsWith (byte[] input, byte[] find)
    {
        // An empty find array always matches.
        if (find.length > input.length)
            return false;
        for (int i = 0; i < find.length; i++) {
            if (input[i] != find[i])
                return false;
        }
        return true;
    }

    /**
     * Repeatedly remove the given char at the beginning or end of the String, together with adjacent blanks.
     */
    public static String trimCharAndBlanks (String input, String trimChars) 
    {
        String test = input;
        // The input is not trimmed first, so a leading blank before the char stops the removal.
        // For example, "- a -" with "-" becomes "a".
        while (test.startsWith(trimChars)) {
            test = test.substring(1).trim();
        }
        while (test.endsWith(trimChars)) {
            test = test.substring(0, test.length() - 1).trim();
        }
        return test;
    }
}
