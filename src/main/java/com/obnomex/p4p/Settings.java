/*
 * Keeps encrypted per-account settings in one static instance, which openForPublisher replaces
 * when the publisher or the Wi-Fi address changes. Values sit under integer keys in the
 * CryptedStorage base, and setAppId and setSsoId save at once but notify only on a real change.
 * Static helpers build a device identity from the Wi-Fi MAC address (from WifiManager, a sysfs
 * file or the wlan0 interface, cached once found) and the Android id. They hash these with MD5
 * into file names, keys and ids.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class Settings extends CryptedStorage
{

    public final static int DEFAULT_MODE = Context.MODE_PRIVATE;

    /**
     * These are the codes getSupportedLanguage may return; any other device language falls back to
     * "de".
     */
    private static String[] SUPPORTED_LANGUAGES = {"de" ,"en", "fr", "cs", "es", "pl", "tr"};


    /**
     * Set only by openForPublisher, so getInstance returns null before its first call.
     */
    private static Settings instance;

    private String publisherId;
    /**
     * The address this instance was opened with; openForPublisher compares a fresh lookup against
     * it to decide on reopening.
     */
    private String wifiMacAddress;

    private static AtomicBoolean connectionReachable = new AtomicBoolean(true);
    /**
     * Process-wide: once a lookup yields an address, later readMacAddress calls return it without
     * asking WifiManager again.
     */
    private static String cachedMacAddress = null;

    /**
     * Uses WifiManager's address unless the API level is above 22 or that address is
     * 02:00:00:00:00:00. In that case it reads the first line of /sys/class/net/wlan0/address and
     * cuts it to 17 characters, the length of aa:bb:cc:dd:ee:ff.
     */
    private static String readMacAddress(WifiManager wifiManager)
    {
        if (cachedMacAddress != null)
            return cachedMacAddress;

        String res = null;
        try
        {
            res = wifiManager.getConnectionInfo().getMacAddress();
            // At API 22 or lower, a null address from WifiManager makes equalsIgnoreCase throw, so
            // the method returns null.
            if (Build.VERSION.SDK_INT > 22 || res.equalsIgnoreCase("02:00:00:00:00:00"))
            {
                String mac = null;
                try
                {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
                    mac = bufferedReader.readLine();
                    // A missing first line, or one shorter than 17 characters, throws a runtime
                    // exception the catches below do not take, so the method returns null.
                    mac = mac.substring(0, 17);
                    bufferedReader.close();

                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                // An address for which resolveAccountUid finds a stored settings file wins, in the
                // letter case that file was found under.
                if (mac != null)
                {
                    //automatically check if uid is correct
                    String accountUid = resolveAccountUid(mac);
                    if (accountUid != null)
                        return (cachedMacAddress = accountUid);
                }

                // fall back to the wlan0 interface address, else to the address read from the file
                String interfaceMac = readInterfaceMacAddress();
                String resolvedMac = null;
                if (interfaceMac != null)
                    resolvedMac = resolveAccountUid(interfaceMac);
                else
                    interfaceMac = mac;

                if (resolvedMac == null && interfaceMac != null)
                {
                    // With no file to match, the case depends on the maker: on a device whose
                    // Build.MANUFACTURER contains "samsung", aa:bb:cc:dd:ee:ff becomes
                    // AA:BB:CC:DD:EE:FF, and otherwise it becomes lower case.
                    if (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung"))
                    {
                        resolvedMac = interfaceMac.toUpperCase();
                        md5Hex(resolvedMac.toLowerCase() + ClientConfig.instance.defaultUserAgent);
                    }
                    else
                    {
                        resolvedMac = interfaceMac.toLowerCase();
                        md5Hex(resolvedMac.toUpperCase() + ClientConfig.instance.defaultUserAgent);
                    }
                }
                res = resolvedMac;
            }
            // Storing null leaves the cache empty, so a failed lookup is retried on the next call.
            return (cachedMacAddress = res);
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager mgr = (android.net.ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = mgr.getActiveNetworkInfo();
        boolean niAvailable = false;
        debugLog.setLength(0);
        appendLog("NI: " + (ni == null ? "NULL" : "OK"));
        if (ni != null)
        {
            boolean bAvail = ni.isAvailable();
            appendLog("Available: " + bAvail);
            appendLog("isConnected: " + ni.isConnected());
            appendLog("isConnecting: " + ni.isConnectedOrConnecting());
        }
        niAvailable = ni != null && ni.isConnected() && ni.isAvailable();

        appendLog("netResult: " + niAvailable);
        return niAvailable;
    }

    /**
     * Returns the hash stored under key 17 when present. Otherwise it hashes the MAC address plus
     * the default user agent, and stores and saves that hash only when the address is not
     * 02:00:00:00:00:00 (ignoring case). For that address, or none, the result is null and the
     * lookup, which may switch Wi-Fi on, repeats next time.
     */
    public String getDeviceIdHash()
    {
        if (contains(17))
            return getString(17, null);

        String wifiMacAddress
         = Settings.getWifiMacAddress(App.getInstance().getApplicationContext());

        if (wifiMacAddress != null)
        {
            String deviceIdHash = md5Hex(wifiMacAddress + ClientConfig.instance.defaultUserAgent);
            if (!wifiMacAddress
             .equalsIgnoreCase("02:00:00:00:00:00"))
            {
                setString(17, deviceIdHash);
                save();
                return deviceIdHash;
            }
        }
        return null;
    }

    public Date getCurrentDate()
    {
        return new Date();
    }

    /**
     * The device time, but never earlier than the last time the server reported (stored as
     * "currServerTime" when the app id was fetched), so setting the clock back does not extend
     * anything.
     */
    public Date getServerTime()
    {
        long now = System.currentTimeMillis();
        long server = App.getPreferences().getLong("currServerTime", 0L);
        return new Date(Math.max(now, server));
    }

    /**
     * Makes sure the app id held is the stored one: without an id in memory the settings are read
     * again (another process may have stored one), a held id is written.
     */
    public synchronized void ensureAppId()
    {
        if (getAppId() == null)
            load();
        else
            save();
    }

    /**
     * The account (publisher) these settings were opened for.
     */
    public String getAccountUid()
    {
        return publisherId;
    }

    /**
     * Device part of the account storage names and keys.
     */
    public static String getDbSuffix()
    {
        return getAndroidId();
    }

    /**
     * File name of an account storage of the given kind ("am", "arch", "push", ...).
     */
    public static String getFileName(String accountUid, String kind)
    {
        // For example, kind "am" gives the MD5 of accountUid, the Android id and ".am" joined, as
        // 32 hex characters.
        return md5Hex(accountUid + getDbSuffix() + "." + kind);
    }

    public void setAppId(String appId)
    {
        String oldId = getAppId();
        // The id is stored and saved before anyone is notified, so listeners reading getAppId see
        // the new value.
        setString(11, appId);
        save();
        // Notifies only when the new id is non-null and either no id was held or the old one
        // differs ignoring case. Clearing the id, or setting the same id in another case, only
        // saves.
        if (appId != null && oldId != null && !oldId.equalsIgnoreCase(appId) || appId != null && oldId == null)
        {
            App.getInstance().onAccountChanged(appId, oldId);
            EV.post("evAppIdChanged", appId);

            App.getInstance().notifyDocAccessUpdated();
        }
    }

    public void setSsoId(String ssoId)
    {
        String oldSsoId = getSsoId();
        setString(15, ssoId);
        save();
        // Returns early when the id is unchanged, with both null counting as unchanged. Unlike
        // setAppId the comparison respects case, and a change to null still refreshes and posts.
        if (ssoId == null && oldSsoId == null || ssoId != null && ssoId.equals(oldSsoId))
            return;

        App.getInstance().refreshSso();

        EV.post("evSsoIdChanged", ssoId);
    }

    private Settings(String fileName, byte[] encryptionKey)
    {
        super(App.getInstance().getApplicationContext(), fileName, encryptionKey);
        String str = ClientConfig.instance.primaryUrl;
        Calendar calendar = Calendar.getInstance();
        long currentTimeInMillis = System.currentTimeMillis();
        load();
    }

    /**
     * Hashes the platform-default bytes of src; a null src throws. Each byte is masked to 0–255
     * and padded to two lower-case hex digits (-1 gives "ff", 10 gives "0a"), so the result has 32
     * characters. It returns null without an MD5 provider.
     */
    public static String md5Hex(String src)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(src.getBytes());
            byte[] bytes = messageDigest.digest();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < bytes.length; ++i)
            {
                String hexString = Integer.toHexString(bytes[i] & 0xFF);
                while (hexString.length() < 2)
                    hexString = "0" + hexString;
                buffer.append(hexString);
            }
            return buffer.toString();
        }
        catch (NoSuchAlgorithmException e)
        {

            ClientConfig config = ClientConfig.instance;
            return null;
        }
    }

    public String getHashedAndroidId()
    {
        if (hashedAndroidId == null)
        {
            String androidId = Settings.getAndroidId(App.getInstance().getApplicationContext());
            hashedAndroidId = md5Hex(androidId + ClientConfig.instance.defaultUserAgent);
        }
        return hashedAndroidId;
    }

    private String hashedAndroidId = null;

    /**
     * For example, hashWithAndroidId(publisher, "settings") is the MD5 of publisher, the Android
     * id and "settings" joined.
     */
    public static String hashWithAndroidId(String key, String deviceId)
    {
        return md5Hex(key + getAndroidId() + deviceId);
    }

    private static String settingsFileName(String shortName, String name)
    {
        return md5Hex(shortName + name + ".settings");
    }

    public static Settings getInstance()
    {
        return instance;
    }

    public static String getAppVersionName(Context paramContext)
    {
        String str = "";
        PackageManager pm = paramContext.getPackageManager();
        try
        {
            PackageInfo pi = pm.getPackageInfo(paramContext.getPackageName(), 0);
            str = pi.versionName;
            return str;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return str;
    }

    public static String getSupportedLanguage()
    {
        String language = Locale.getDefault().getLanguage();
        if (language == null || language.length() == 0)
            language = "de";

        // Catalan is served as Spanish. An empty language counts as "de", and "it" falls through
        // to "de" as well.
        if (language.equals("ca"))
            language = "es";

        for (int i = 0; i < SUPPORTED_LANGUAGES.length; i++)
        {
            if (SUPPORTED_LANGUAGES[i].equals(language))
                return language;
        }
        return "de";

    }

    public static String getAndroidId(Context paramContext)
    {
        return android.provider.Settings.Secure.getString(paramContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String getAndroidId()
    {
        return getAndroidId(App.getInstance());
    }

    public String getAppId()
    {
        return getString(11, null);
    }

    public String getLanguageCode()
    {
        return getString(1, "de");
    }

    public String getSsoId()
    {
        return getString(15, null);
    }

    /**
     * Codes "ch", "at" and "cz" give de_CH, de_AT and cs_CZ. Any unlisted code, including "en" and
     * "fr", gives de_DE.
     */
    public String getLocale()
    {
        String current_lang = getLanguageCode();
        String locale = "de_DE";
        if (current_lang.equals("de"))
            locale = "de_DE";
        else if (current_lang.equals("ch"))
            locale = "de_CH";
        else if (current_lang.equals("at"))
            locale = "de_AT";
        else if (current_lang.equals("cz"))
            locale = "cs_CZ";
        else if (current_lang.equals("es"))
            locale = "es_ES";
        else if (current_lang.equals("pl"))
            locale = "pl_PL";
        else if (current_lang.equals("tr"))
            locale = "tr_TR";

        return locale;
    }

    @Override
    public synchronized void clear()
    {
        // keep the app id across a reset
        String appId = getString(11, null);

        super.clear();
        // Only an app id of exactly 10 characters survives the clear; any other is wiped with the
        // rest.
        if (appId != null && appId.length() == 10)
            setString(11, appId);
    }

    @Override
    public synchronized boolean load()
    {
        if (!super.load())
        {
            // When the regular storage cannot be read, the migration storage is tried; the method
            // returns false only when both fail.
            if (!loadFrom(DataMigration20160914.getInstance().getSettingsStorage()))
                return false;
        }
        return true;
    }

    /**
     * For the same publisher it returns false and keeps the instance if no address was found, or
     * if the held address is null or equal to the new one. Otherwise it builds new Settings and
     * P4PCache under names hashed from the publisher and Android id, both keyed from publisher
     * plus Android id, and returns true. For example, a held aa:… and a new bb:… cause a reopen.
     */
    public static boolean openForPublisher(Context context, String publisherId)
    {
        String accountId = getWifiMacAddress(context);
        if (Build.VERSION.SDK_INT >= 30 && accountId == null)
            accountId = "02:00:00:00:00:00";

        String deviceId = getAndroidId();
        if (instance != null && instance.publisherId.equals(publisherId))
        {
            if (accountId == null)
                return false;
            if (instance.wifiMacAddress == null || instance.wifiMacAddress.equals(accountId))
                return false;
        }

        ClientConfig.instance.clearCachedUserAgent();
        String fileName = hashWithAndroidId(publisherId, "settings");
        instance = new Settings(fileName, ClientConfig.instance.deriveThirdKey(publisherId + deviceId));
        instance.publisherId = publisherId;
        instance.wifiMacAddress = accountId;
        instance.setString(201, accountId);
        P4PCache.create(hashWithAndroidId(publisherId, "p4pcache"), "de", ClientConfig.instance.deriveThirdKey(publisherId + deviceId));

        return true;
    }

    /**
     * A region of "ch", in any case, puts the secondary URL first; any other region, or none,
     * keeps the primary first.
     */
    public String[] getHostOrder(PdfGroup group)
    {
        String publicationName = group.getProperties().getRegion();
        if (publicationName != null && publicationName.equalsIgnoreCase("ch"))
            return new String[]{ClientConfig.instance.secondaryUrl, ClientConfig.instance.primaryUrl};
        else
            return new String[]{ClientConfig.instance.primaryUrl, ClientConfig.instance.secondaryUrl};
    }

    private static StringBuffer debugLog = new StringBuffer();

    public static void appendLog(String text)
    {
        debugLog.append(text);
        debugLog.append('\n');
    }

    /**
     * If no address is found and Wi-Fi can be switched on, it polls every 50 ms up to 50 times
     * (about 2.5 s), then restores the earlier Wi-Fi state. If switching on fails, or anything
     * throws, it returns null.
     */
    public static String getWifiMacAddress(Context context)
    {
        try
        {
            WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            String wifiMac = readMacAddress(wifiMan);
            boolean prev = wifiMan.isWifiEnabled();
            if (wifiMac != null)
            {

            }
            else if (wifiMan.setWifiEnabled(true))
            {
                int timeOut = 50;
                do
                {
                    timeOut--;
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {

                    }
                    wifiMac = readMacAddress(wifiMan);
                }
                while (wifiMac == null && timeOut > 0);
                wifiMan.setWifiEnabled(prev);
            }
            return wifiMac;
        }
        catch (Throwable th)
        {
            return null;
        }
    }

    /**
     * Tries the address in lower case, then upper case, and returns the first form for which a
     * file named settingsFileName("NULL_ACCOUNT_UID", form) opens in private storage. It returns
     * null when neither opens.
     */
    public static String resolveAccountUid(String wifiMac)
    {
        if (PayLib.getInstance() != null)
            PayLib.getInstance().getAccountUid();

        try
        {
            String uid = wifiMac.toLowerCase();
            String fileName = settingsFileName("NULL_ACCOUNT_UID", uid);
            FileInputStream fileInputStream = App.getInstance().openFileInput(fileName);
            fileInputStream.close();

            String hashed = md5Hex(uid.toUpperCase() + ClientConfig.instance.defaultUserAgent);

            return uid;
        }
        catch (Throwable th)
        {
        }
        try
        {
            String uid = wifiMac.toUpperCase();
            String fileName = settingsFileName("NULL_ACCOUNT_UID", uid);
            FileInputStream fileInputStream = App.getInstance().openFileInput(fileName);
            fileInputStream.close();
            String hashed = md5Hex(uid.toLowerCase() + ClientConfig.instance.defaultUserAgent);

            return uid;
        }
        catch (Throwable th)
        {
        }
        return null;
    }

    /**
     * Takes the first interface named wlan0 and writes each byte as two hex digits and a colon,
     * drops the last colon, lower-cases the result and keeps 17 characters. For example, bytes 0A
     * 1B 2C 3D 4E 5F give 0a:1b:2c:3d:4e:5f. It returns null for no wlan0, no hardware address,
     * fewer than six bytes or any exception.
     */
    public static String readInterfaceMacAddress()
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return null;

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));

                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);

                return buf.toString().toLowerCase().substring(0, 17);
            }
        }
        catch (Exception ex)
        {
        } // for now eat exceptions
        return null;
    }

    /**
     * Marks the connection unreachable at once. The test callback then sets the flag to the
     * outcome and answers -1 after success and 10 * 1000 after failure.
     */
    public static void checkConnection(String aUrl)
    {
        connectionReachable.set(false);
        HttpHelper.testConnection(aUrl, true, new HttpHelper.HttpConnectionTestCallback()
        {
            @Override
            public int onResult(boolean success, int retryTimeout)
            {
                connectionReachable.set(success);
                return success ? -1 : 10 * 1000;
            }
        });
    }
}
