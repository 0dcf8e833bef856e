/*
 * Opens existing encrypted stores whose location and secret are bound to the device. The
 * constructor computes two device values once: accountKey, from the Android id joined with the
 * first line of the SD card's CID file, and deviceSuffix, from the Wi-Fi MAC address. Each getter
 * passes a fixed prefix plus accountKey to one of ClientConfig.instance's derive methods to get a
 * secret. It names the file by hashing a prefix, the device suffix and a store-specific suffix
 * through Settings.md5Hex. It returns the CryptedStorage only when that store already exists; a
 * missing store and any exception both give null.
 */
package com.obnomex.p4p;

import com.obnomex.paylib.PayLib;
import com.obnomex.util.CryptedStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DataMigration20160914
{

    private final String deviceSuffix;
    private final String accountKey;

    protected DataMigration20160914()
    {
        String androidId = Settings.getAndroidId(App.getInstance().getApplicationContext());
        // If the CID file cannot be read, cidNum stays null, and string concatenation then makes
        // accountKey the Android id followed by "null".
        String cidNum = null;
        try
        {
            File file = new File("/sys/block/mmcblk0/device/cid");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            cidNum = reader.readLine();
        }
        catch (Throwable th)
        {
        }
        accountKey = androidId + cidNum;

        deviceSuffix = Settings.getWifiMacAddress(App.getInstance().getApplicationContext());
    }


    /**
     * Created lazily on the first getInstance call; App must already be initialised, because the
     * constructor reads its context.
     */
    private static DataMigration20160914 instance;

    public static DataMigration20160914 getInstance()
    {
        if (instance == null)
        {
            instance = new DataMigration20160914();
        }
        return instance;
    }


    // =================================================================================================================================================


    public CryptedStorage getAmStorage()
    {
        CryptedStorage storage = null;

        try
        {

            PayLib.getInstance().getAccountUid();
            // The am store uses the first key, arch and push use the second, and settings and
            // cache use the third. Stores on the same key get the same secret and differ only by
            // file name.
            byte[] secret = ClientConfig.instance.deriveFirstKey("NULL_ACCOUNT_UID" + accountKey);
            String hashed = Settings.md5Hex("NULL_ACCOUNT_UID" + deviceSuffix + ".am");
            File f = new File(App.getInstance().getExternalFilesDirectory(), hashed);
            // Path-based stores (am, arch, push, historical) live in the external files directory;
            // cache and settings use the context constructor with just the hashed name.
            storage = new CryptedStorage(f.getAbsolutePath(), secret);
            // A store that was never written is reported as null rather than returned empty.
            boolean exists = storage.exists();
            if (!exists)
            {
                return null;
            }
        }
        catch (Throwable th)
        {
            return null;
        }
        return storage;
    }


    public CryptedStorage getArchStorage()
    {
        CryptedStorage storage = null;

        try
        {

            PayLib.getInstance().getAccountUid();
            byte[] secret = ClientConfig.instance.deriveSecondKey("NULL_ACCOUNT_UID" + accountKey);
            String hashed = Settings.md5Hex("NULL_ACCOUNT_UID" + deviceSuffix + ".arch");
            File f = new File(App.getInstance().getExternalFilesDirectory(), hashed);
            storage = new CryptedStorage(f.getAbsolutePath(), secret);
            boolean exists = storage.exists();
            if (!exists)
            {
                return null;
            }
        }
        catch (Throwable th)
        {
            return null;
        }
        return storage;
    }


    public CryptedStorage getHistoricalStorage()
    {
        CryptedStorage storage = null;
        boolean exists;
        try
        {
            // Unlike the other stores, this file name has no device part, but its secret still
            // uses accountKey under its own prefix.
            byte[] secret = ClientConfig.instance.deriveFirstKey("historicalRestore" + accountKey);
            String historicalHashed = Settings.md5Hex(".historicalRestore");
            File f = new File(App.getInstance().getExternalFilesDirectory(), historicalHashed);
            storage = new CryptedStorage(f.getAbsolutePath(), secret);

            exists = storage.exists();
            if (!exists)
            {
                return null;
            }
        }
        catch (Throwable th)
        {
            return null;
        }
        return storage;
    }


    public CryptedStorage getCacheStorage(String uid)
    {
        CryptedStorage storage = null;

        try
        {
            PayLib.getInstance().getAccountUid();
            // One cache file per uid: the uid is appended after a dot before hashing, so each uid
            // gets its own name under the same secret.
            String hashed = Settings.md5Hex(("NULL_ACCOUNT_UID" + deviceSuffix + ".p4pcache") + "." + uid);
            byte[] secret = ClientConfig.instance.deriveThirdKey("NULL_ACCOUNT_UID" + accountKey);
            storage = new CryptedStorage(App.getInstance().getApplicationContext(), hashed, secret);

            boolean exists = storage.exists();
            if (!exists)
            {
                return null;
            }
        }
        catch (Throwable th)
        {
            return null;
        }
        return storage;
    }


    public CryptedStorage getPushStorage()
    {
        CryptedStorage storage = null;

        try
        {

            PayLib.getInstance().getAccountUid();
            byte[] secret = ClientConfig.instance.deriveSecondKey("NULL_ACCOUNT_UID" + accountKey);
            String hashed = Settings.md5Hex("NULL_ACCOUNT_UID" + deviceSuffix + ".push");
            File f = new File(App.getInstance().getExternalFilesDirectory(), hashed);
            storage = new CryptedStorage(f.getAbsolutePath(), secret);

            boolean exists = storage.exists();
            if (!exists)
            {
                return null;
            }
        }
        catch (Throwable th)
        {
            return null;
        }
        return storage;
    }


    public CryptedStorage getSettingsStorage()
    {
        CryptedStorage storage = null;

        try
        {

            PayLib.getInstance().getAccountUid();
            byte[] secret = ClientConfig.instance.deriveThirdKey("NULL_ACCOUNT_UID" + accountKey);
            String hashed = Settings.md5Hex("NULL_ACCOUNT_UID" + deviceSuffix + ".settings");
            storage = new CryptedStorage(App.getInstance().getApplicationContext(), hashed, secret);


            boolean exists = storage.exists();
            if (!exists)
            {
                return null;
            }
        }
        catch (Throwable th)
        {
            return null;
        }
        return storage;
    }


}
