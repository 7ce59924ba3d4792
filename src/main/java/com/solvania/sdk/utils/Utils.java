/*
 * Collects helpers for building a reference string and a device label, timestamps and version
 * strings, calling the decrypt function in a WebView, showing a no-connection dialog, and turning
 * document-type keys and ISO country codes into display text. The country lookups read the
 * countries.json asset through loadJSONFromAsset and scan its array, and capitalize is shared by
 * the device label and the document-type formatting.
 */
package com.solvania.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.example.shuftipro.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static String uniqueID;

    synchronized public static String getUniqueReference(Context context) {
        // The reference is the SDK version text followed directly by the digits of
        // System.currentTimeMillis(), with no separator between them.
        uniqueID = getSDKVersion() + System.currentTimeMillis();
        return uniqueID;
    }

    public static String getDeviceInformation() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer, case-sensitively, only the model is
        // used so the name is not repeated: manufacturer zeta with model "zeta one" gives "Zeta
        // One", while model "Q7" gives "Zeta Q7".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start or after any whitespace and leaves every other char
     * as is, so "id card" becomes "Id Card" and "tAX bill" becomes "TAX Bill"; null or empty input
     * is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    public static String getSDKVersion() {
        return "SDK v1.1.1 - Android-All-In-One";
    }

    public static String getCurrentTimeStamp() {
        long time = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date(time);
        return dateFormat.format(date);
    }

    public static String sdkVersion() {
        return "1.1.1";
    }

    public static String sdkType() {
        return "android_all_in_one";
    }

    /**
     * The context must be an Activity, since it is cast to post the call on the UI thread that
     * WebView calls need; backslashes are escaped before quotes and line breaks so the backslashes
     * added later are not doubled, turning it's into it\'s.
     */
    public static void callJsDecrypt(final Context mContext, final WebView webView, final String data) {
        // escape the value so it stays inside the single-quoted JavaScript string
        final String escaped = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from API 19 (KITKAT); older versions run the same
                // script through loadUrl with the javascript: scheme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:decrypt('" + escaped + "')", null);
                } else {
                    webView.loadUrl("javascript:decrypt('" + escaped + "')");
                }
            }
        });
    }

    public static void NoInternetDialog(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.no_internet_connection);
        alertDialogBuilder.setMessage(R.string.make_sure_internet_connection);
        alertDialogBuilder.setPositiveButton(R.string.camera_ok, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The positive button only exists once the dialog is shown, so its colour is set after
        // show().
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#2B6AD8"));
    }

    /**
     * Reads the whole countries.json asset into one UTF-8 string, with the buffer sized by
     * available(), and returns null if opening or reading fails.
     */
    public static String loadJSONFromAsset(Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("countries.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public static String formatSupportedType(Context context, String text) {
        // Underscores become spaces before capitalizing, so "utility_bill" becomes "Utility Bill"
        // and matches below; a key with no branch, such as "other_doc", is returned as "Other
        // Doc".
        text = text.replaceAll("_", " ");
        text = capitalize(text);

        if (text.equalsIgnoreCase("Id card")) {
            text = context.getString(R.string.id_card);
        } else if (text.equalsIgnoreCase("Passport")) {
            text = context.getString(R.string.passport);
        } else if (text.equalsIgnoreCase("Driving License")) {
            text = context.getString(R.string.driving_license);
        } else if (text.equalsIgnoreCase("Credit or Debit Card")) {
            text = context.getString(R.string.credit_or_debit_card);
        } else if (text.equalsIgnoreCase("Utility Bill")) {
            text = context.getString(R.string.utility_bill);
        } else if (text.equalsIgnoreCase("Bank Statement")) {
            text = context.getString(R.string.bank_statement);
        } else if (text.equalsIgnoreCase("Rent Agreement")) {
            text = context.getString(R.string.rent_agreement);
        } else if (text.equalsIgnoreCase("Employer Letter")) {
            text = context.getString(R.string.employer_letter);
        } else if (text.equalsIgnoreCase("Insurance Agreement")) {
            text = context.getString(R.string.insurance_agreement);
        } else if (text.equalsIgnoreCase("Tax Bill")) {
            text = context.getString(R.string.tax_bill);
        } else if (text.equalsIgnoreCase("Handwritten")) {
            text = context.getString(R.string.handwritten_note);
        } else if (text.equalsIgnoreCase("Printed")) {
            text = context.getString(R.string.printed_note);
        }

        return text;
    }

    public static String getNationality(Context context, String ISOCode) {
        String countryNationality = null;

        try {
            // The asset is read and parsed again on each call; a JSONException, such as an entry
            // without iso_code or a matching entry without nationality, ends the scan with
            // whatever was found so far.
            JSONArray jsonArray = new JSONArray(loadJSONFromAsset(context));

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                String check_code = obj.getString("iso_code");
                // The loop does not stop at a match, so when several entries share a code,
                // ignoring case, the last one's nationality is returned; with no match the result
                // is null.
                if (check_code.equalsIgnoreCase(ISOCode)) {
                    countryNationality = obj.getString("nationality");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countryNationality;
    }

    /**
     * Same scan as getNationality but returns the matching entry's name field, again the last
     * match, or null when none matches or parsing fails first.
     */
    public static String getName(Context context, String ISOCode) {
        String countryName = null;

        try {
            JSONArray jsonArray = new JSONArray(loadJSONFromAsset(context));

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                String check_code = obj.getString("iso_code");
                if (check_code.equalsIgnoreCase(ISOCode)) {
                    countryName = obj.getString("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countryName;
    }
}
