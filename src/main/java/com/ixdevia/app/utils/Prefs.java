/*
 * Reads and writes the app's persisted settings. Primitive values go to the SharedPreferences file
 * IxdeViaPrefs through getPrefs and are saved with apply, while whole objects go through
 * getObjPreff to ComplexPreferences and are saved with putObject followed by commit. Each setter
 * and getter pair shares one key, and each getter supplies the default returned while nothing is
 * stored under that key. Both helpers return null for a null context.
 */
package com.ixdevia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixdevia.app.entity.CpiList;
import com.ixdevia.app.entity.Currencies;
import com.ixdevia.app.entity.PaySystemModels;

import java.util.Map;

public class Prefs {

    private static final String PREFS_FILENAME = "IxdeViaPrefs";

    public static SharedPreferences getPrefs(Context context){
        // MODE_PRIVATE keeps the file readable only by this app.
        return context != null ? context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE) : null;
    }

    /**
     * Objects are kept in a separate "ComplexPreferences" file, not in IxdeViaPrefs.
     */
    public static ComplexPreferences getObjPreff(Context context) {
        return context != null ? ComplexPreferences.getComplexPreferences(context, "ComplexPreferences",
                Context.MODE_PRIVATE) : null;
    }

    public static void setRefusedCount(Context context, int value){
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getter already sees the new value.
        getPrefs(context).edit().putInt("RefusedCount", value).apply();
    }

    public static int getRefusedCount(Context context){
        // Counts default to 0; approved and refused are stored under separate keys.
        return getPrefs(context).getInt("RefusedCount", 0);
    }

    public static void setApprovedCount(Context context, int value){
        getPrefs(context).edit().putInt("ApprovedCount", value).apply();
    }

    public static int getApprovedCount(Context context){
        return getPrefs(context).getInt("ApprovedCount", 0);
    }

    public static void setLanguage(Context context, int value){
        getPrefs(context).edit().putInt("Language", value).apply();
    }

    public static int getLanguage(Context context){
        // Default 0 is the index ApiUtils.getLangById maps to "ru".
        return getPrefs(context).getInt("Language", 0);
    }

    /**
     * Every write and read of the country is logged under the tag IxdeViaPrefs.
     */
    public static void setCountry(Context context, int value){
        Log.d(PREFS_FILENAME, "setCountry = " + value);
        getPrefs(context).edit().putInt("Country", value).apply();
    }

    public static int getCountry(Context context){
        // The value is read first and logged before returning, so the log shows the default 0 when
        // nothing is stored.
        int col = getPrefs(context).getInt("Country", 0);
        Log.d(PREFS_FILENAME, "getCountry = " + col);
        return col;
    }

    public static void setCurrencies(Context context, Currencies value){
        ComplexPreferences prefs = getObjPreff(context);
        // Key "currencies" must match getCurrencies, which reads it back as Currencies.
        prefs.putObject("currencies", value);
        prefs.commit();
    }

    public static Currencies getCurrencies(Context context){
        ComplexPreferences prefs = getObjPreff(context);
        return prefs.getObject("currencies", Currencies.class);
    }

    public static void setInstalledCpi(Context context, CpiList value){
        ComplexPreferences prefs = getObjPreff(context);
        prefs.putObject("InstalledCpi", value);
        prefs.commit();
    }

    public static CpiList getInstalledCpi(Context context){
        ComplexPreferences prefs = getObjPreff(context);
        return prefs.getObject("InstalledCpi", CpiList.class);
    }

    public static void setPayModelSystems(Context context, PaySystemModels paymodel){
        ComplexPreferences prefs = getObjPreff(context);
        prefs.putObject("paymodel", paymodel);
        prefs.commit();
    }

    public static PaySystemModels getPayModelSystems(Context context){
        ComplexPreferences prefs = getObjPreff(context);
        return prefs.getObject("paymodel", PaySystemModels.class);
    }

    public static void setSaveParams(Context context, Map<String, String> params){
        ComplexPreferences prefs = getObjPreff(context);
        prefs.putObject("SaveModels", params);
        prefs.commit();
    }

    public static Map<String, String> getSaveParams(Context context){
        ComplexPreferences prefs = getObjPreff(context);
        // Only the raw Map class can be passed for a generic map, so this cast to Map<String,
        // String> is unchecked: key and value types are not verified here and a mismatch shows up
        // only when an entry is used.
        Map<String, String> saveMap = (Map<String, String>) prefs.getObject("SaveModels", Map.class);
        return saveMap;
    }

    public static void setLastEnter(Context context, long value){
        // Stored as a long under LastEnter; 0 is returned while nothing has been saved.
        getPrefs(context).edit().putLong("LastEnter", value).apply();
    }

    public static long getLastEnter(Context context){
        return getPrefs(context).getLong("LastEnter", 0);
    }

    public static void setSelectedCurrency(Context context, String value){
        getPrefs(context).edit().putString("SelectedCurrency", value).apply();
    }

    public static String getSelectedCurrency(Context context){
        // Falls back to "RUR" when no currency was chosen.
        return getPrefs(context).getString("SelectedCurrency", "RUR");
    }

    public static void setMyRate(Context context, int value){
        getPrefs(context).edit().putInt("MyRate", value).apply();
    }

    public static int getMyRate(Context context){
        return getPrefs(context).getInt("MyRate", 0);
    }

    public static void setMyMoney(Context context, String value){
        // Kept as a String, so getMyMoney returns the text "0", not a number, when unset.
        getPrefs(context).edit().putString("MyMoney", value).apply();
    }

    public static String getMyMoney(Context context){
        return getPrefs(context).getString("MyMoney", "0");
    }

    public static void setMyPromo(Context context, String value){
        getPrefs(context).edit().putString("MyPromo", value).apply();
    }

    public static String getMyPromo(Context context){
        return getPrefs(context).getString("MyPromo", "");
    }

    public static void setSelectedItem(Context context, int item){
        getPrefs(context).edit().putInt("SelectedItem", item).apply();
    }

    public static int getSelectedItem(Context context){
        return getPrefs(context).getInt("SelectedItem", 0);
    }

    /**
     * Together with getFirstLaunch, which defaults to true, a flag never written reads as a first
     * launch until false is stored.
     */
    public static void setFirstLaunch(Context context, boolean firstLaunch){
        getPrefs(context).edit().putBoolean("FirstLaunch", firstLaunch).apply();
    }

    public static boolean getFirstLaunch(Context context){
        return getPrefs(context).getBoolean("FirstLaunch", true);
    }

    /**
     * Returns true while nothing is stored under ShowBanner.
     */
    public static boolean getShowBanner(Context context) {
        return getPrefs(context).getBoolean("ShowBanner", true);
    }

    public static void setSelectedWalletNew(Context context, int value) {
        // The key is selected_wallet, not the method name, so the value can only be read back
        // through getSelectedWalletNew or that same literal.
        getPrefs(context).edit().putInt("selected_wallet", value).apply();
    }

    public static int getSelectedWalletNew(Context context) {
        return getPrefs(context).getInt("selected_wallet", 0);
    }

    /**
     * Public key shared by setShowHelp and getShowHelp; help reads as false until set.
     */
    public static final String SHOW_HELP = "show_help";
    public static void setShowHelp(Context context, boolean showHelp){
        getPrefs(context).edit().putBoolean(SHOW_HELP, showHelp).apply();
    }
    public static boolean getShowHelp(Context context) {
        return getPrefs(context).getBoolean(SHOW_HELP, false);
    }

    /**
     * Task count key, read as 0 until a value is stored.
     */
    public static final String TASK_COUNT = "task_count";
    public static void setTaskCount(Context context, int taskCount){
        getPrefs(context).edit().putInt(TASK_COUNT, taskCount).apply();
    }
    public static int getTaskCount(Context context) {
        return getPrefs(context).getInt(TASK_COUNT, 0);
    }

    public static final String IS_LOGOUT = "is_logout";
}
