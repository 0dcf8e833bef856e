/*
 * Keeps updatable copies of text assets in private SharedPreferences. Each asset has a text, a
 * date and an optional language, stored under keys that ClientKeyUtil.key builds from a prefix and
 * the asset name. Reading or checking an asset missing from the store first copies in the bundled
 * file with the epoch as its date, so any later date marks it stale. Callers compare a date and
 * language with isExpired or needsUpdate, then save newer text with storeText or
 * storeTextWithLang.
 */
package com.obnomex.util;

import strings.builder.outline.support.ClientKeyUtil;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class UpdateableTextAssets {

    /**
     * The date given to an asset copied from the bundle; every real date is after it.
     */
    private static final Date EPOCH = new Date(0);

    private SharedPreferences prefs;
    private Context context;

    public UpdateableTextAssets(Context context) {

        this.context = context;
        prefs = context.getSharedPreferences("UpdateableTextAssetsStore", Context.MODE_PRIVATE);
    }

    public String getText(String assetName) {

        String keyText = ClientKeyUtil.key("TEXT_",assetName);

        // SharedPreferences treats putString with null as a removal. So when the asset cannot be
        // read, the key stays missing, getText returns null and each call tries the asset again.
        if (!prefs.contains(keyText)) {
            loadFromAssets(assetName);
        }

        String text = prefs.getString(keyText, null);

        return text;
    }

    public boolean isExpired(String assetName, Date date) {

        String keyText = ClientKeyUtil.key("TEXT_",assetName);
        String keyDate = ClientKeyUtil.key("DATE_",assetName);

        if (!prefs.contains(keyText)) {
            loadFromAssets(assetName);
        }

        Date storedDate = new Date(prefs.getLong(keyDate, EPOCH.getTime()));

        // The check is strictly after: with a stored time of 1000 ms, a date of 1000 gives false
        // and 1001 gives true.
        return (date.after(storedDate));
    }

    public boolean needsUpdate(String assetName, Date date,String lang) {

        String keyText = ClientKeyUtil.key("TEXT_",assetName);
        String keyDate = ClientKeyUtil.key("DATE_",assetName);
        String keyLang = ClientKeyUtil.key("LANG_",assetName);


        if (!prefs.contains(keyText)) {
            loadFromAssets(assetName);
        }

        Date storedDate = new Date(prefs.getLong(keyDate, EPOCH.getTime()));
        // A missing language defaults to lang itself, so after a bundle copy (which removes it)
        // only the date decides. With "de" stored, asking for "en" gives true even if the date is
        // not later.
        String storedLang = prefs.getString(keyLang, lang);

        return (date.after(storedDate)||!(storedLang.equals(lang)));
    }


    /**
     * Leaves any stored language untouched.
     */
    public void storeText(String assetName, String text, Date date) {

        String keyText = ClientKeyUtil.key("TEXT_",assetName);
        String keyDate = ClientKeyUtil.key("DATE_",assetName);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyText, text);
        editor.putLong(keyDate, date.getTime());
        // commit writes to disk synchronously on the calling thread; its result is not checked.
        editor.commit();
    }

    public void storeTextWithLang(String assetName, String text, Date date,String lang) {

        String keyText = ClientKeyUtil.key("TEXT_",assetName);
        String keyDate = ClientKeyUtil.key("DATE_",assetName);
        String keyLang = ClientKeyUtil.key("LANG_",assetName);


        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyText, text);
        editor.putLong(keyDate, date.getTime());
        editor.putString(keyLang, lang);

        editor.commit();
    }


    /**
     * Forgets the stored text, its date and language; a later getText starts again from the
     * bundled asset.
     */
    public void deleteText(String assetName) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(ClientKeyUtil.key("TEXT_",assetName));
        editor.remove(ClientKeyUtil.key("DATE_",assetName));
        editor.remove(ClientKeyUtil.key("LANG_",assetName));
        editor.commit();
    }

    /**
     * Overwrites whatever is stored, including downloaded text, with the bundled file and resets
     * the date and language.
     */
    public void loadFromAssets(String assetName) {

        String keyText = ClientKeyUtil.key("TEXT_",assetName);
        String keyDate = ClientKeyUtil.key("DATE_",assetName);
        String keyLang = ClientKeyUtil.key("LANG_",assetName);

        String text = null;
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets a single '\n' and the result ends
                // with one; "a\r\nb" becomes "a\nb\n".
                builder.append(line).append('\n');
            }
            text = builder.toString();
        } catch (Throwable t) {
        }

        // A read failure leaves text null. Closing is attempted in any case, and its errors are
        // ignored.
        try {
            in.close();
        } catch (Throwable t) {
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyText, text);
        editor.putLong(keyDate, EPOCH.getTime());
        editor.remove(keyLang);
        editor.commit();
    }
}
