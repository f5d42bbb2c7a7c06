/*
 * Translates UI text from a JSON catalog in the app's assets, using a language code kept in shared
 * preferences with English as the default. The catalog is read once and held in a static field.
 * Its "dictionaries" object maps language codes to tables from English phrases to translations,
 * and its "languages" array lists code and label pairs. translate() looks up whole strings, and
 * translateUi() falls back to replacing every known phrase inside a longer string.
 */
package com.priletro.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLanguage {
    private static final String PREFS = "priletro_language";
    /**
     * Loaded on first use and shared by all calls. It becomes an empty object if the asset cannot
     * be read or parsed, so every lookup then returns its input unchanged.
     */
    private static JSONObject catalogue;

    public NativeLanguage() {}

    /**
     * Synchronized, so concurrent first calls read the asset only once.
     */
    private static synchronized JSONObject catalogue(Context context) {
        if (catalogue != null) return catalogue;
        try (java.io.InputStream in = context.getAssets().open("language-catalog.json"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = in.read(buffer)) != -1) output.write(buffer, 0, read);
            catalogue = new JSONObject(new String(output.toByteArray(), "UTF-8"));
        } catch (Exception ignored) {catalogue = new JSONObject();}
        return catalogue;
    }
    public static String code(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("code", "en"); }
    public static void save(Context context, String code) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("code", code).apply(); }
    public static String translate(Context context, String value) {
        String code = code(context);
        // Every call with an Activity resets the window's layout direction: right-to-left only for
        // "ar", left-to-right otherwise.
        if (context instanceof Activity) ((Activity) context).getWindow().getDecorView().setLayoutDirection("ar".equals(code) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // English and null input are returned unchanged without loading the catalog.
        if ("en".equals(code) || value == null) return value;
        JSONObject dictionaries = catalogue(context).optJSONObject("dictionaries");
        JSONObject dictionary = dictionaries == null ? null : dictionaries.optJSONObject(code);
        // A missing language or phrase falls back to the original text.
        return dictionary == null ? value : dictionary.optString(value, value);
    }
    public static String translateUi(Context context, String value) {
        String direct = translate(context, value);
        // An exact dictionary match wins, and phrase replacement runs only when the whole string
        // had no entry.
        if (value == null || !direct.equals(value)) return direct;
        JSONObject dictionaries = catalogue(context).optJSONObject("dictionaries");
        JSONObject dictionary = dictionaries == null ? null : dictionaries.optJSONObject(code(context));
        if (dictionary == null) return value;
        try {
            java.util.ArrayList<String> phrases = new java.util.ArrayList<>();
            java.util.Iterator<String> keys = dictionary.keys();
            while (keys.hasNext()) phrases.add(keys.next());
            // Longest phrases first, so they are replaced before their shorter parts
            Collections.sort(phrases, (left, right) -> Integer.compare(right.length(), left.length()));
            String result = value;
            for (String english : phrases) {
                String translated = dictionary.optString(english, english);
                if (translated.equals(english)) continue;
                StringBuilder pattern = new StringBuilder();
                // Words are joined with \s+, so a two-word key still matches when the words are
                // separated by several spaces or a line break.
                for (String word : english.split("\\s+")) {if (pattern.length() > 0) pattern.append("\\s+"); pattern.append(Pattern.quote(word));}
                // Matching ignores case, and no letter may touch either end, so "Like" is not
                // replaced inside "Likes". quoteReplacement keeps any $ or \ in a translation
                // literal.
                result = Pattern.compile("(?i)(?<![A-Za-z])(" + pattern + ")(?![A-Za-z])").matcher(result).replaceAll(Matcher.quoteReplacement(translated));
            }
            return result;
        } catch (Exception ignored) {return value;}
    }
    public static String[] codes(Context context) {
        JSONArray languages = catalogue(context).optJSONArray("languages");
        if (languages == null) return new String[] {"en"};
        String[] result = new String[languages.length()];
        // An entry that is not an array becomes "en". Entries are read at the same indices as in
        // labels(), so the two arrays line up.
        for (int index = 0; index < languages.length(); index++) {JSONArray item = languages.optJSONArray(index); result[index] = item == null ? "en" : item.optString(0, "en");}
        return result;
    }
    public static String label(Context context, String code) {
        String[] codes = codes(context), labels = labels(context);
        // Both arrays are built from the same catalog array, so an index in one matches the other.
        // An unknown code gives "English".
        for (int index = 0; index < codes.length; index++) if (codes[index].equals(code)) return labels[index];
        return "English";
    }
    public static String[] labels(Context context) {
        JSONArray languages = catalogue(context).optJSONArray("languages");
        if (languages == null) return new String[] {"English"};
        String[] result = new String[languages.length()];
        for (int index = 0; index < languages.length(); index++) {JSONArray item = languages.optJSONArray(index); result[index] = item == null ? "English" : item.optString(1, "English");}
        return result;
    }

    // Static entry points that the helper classes (LengthDescendingComparator) call.
    static int byLengthDescending(String left, String right) { return Integer.compare(right.length(), left.length()); }
}
