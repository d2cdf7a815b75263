package com.fenvirix.app.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public class Util {
    /**
     * Name of the live TV section, handed to the channel screens and adapters.
     */
    public static final String LIVE_TV = "Live TV";

    /**
     * Name of the channel category currently highlighted; null when none is.
     */
    public static String SELECTED_CATEGORY = null;

    /**
     * Today's date as yyyy-MM-dd, in US digits whatever the device language.
     */
    public static String setCurrDateFormate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * MD5 (lower-case hex) of the activation code, date and device UUID joined; a null part counts
     * as "null".
     */
    public static String generateToken(String activeCode, String date, String uuid) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((activeCode + date + uuid).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isContentRatingHidden(String contentRating) {
        return Arrays.asList(Constants.HIDDEN_CONTENT).contains(contentRating);
    }

    /**
     * A message dialog with a title and an OK button that closes it; the caller shows it.
     */
    public static AlertDialog createDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
