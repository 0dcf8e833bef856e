package com.obnomex.pushlib;

import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;

/**
 * Push token and enabled flag, kept in encrypted storage: slot 1 holds enabled, slot 2 holds the
 * token.
 */
public class PushManager extends CryptedStorage {

    private static PushManager instance = null;

	String token;

	volatile boolean pushEnabled = false;


	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public boolean hasToken() {
		return token != null;
	}

    public interface PushStateListener {
        public void onPushStateChanged(boolean pushEnabed);
    }

	/**
	 * Returns the value cached before the background fetch, not its result.
	 */
	public boolean fetchPushState() {
        new Thread(new PushManager$2(this, null)).start();
		return pushEnabled;
	}

	protected PushManager(String tag, byte[] secret) {
		super(tag, secret);
	}

	public static PushManager getInstance() {
		return instance;
	}

	/**
	 * Replaces any existing instance; returns false when neither storage nor migration data could
	 * be loaded.
	 */
	public static boolean create(String tag, byte[] secret) {
		instance = new PushManager(tag, secret);
		return instance.load();
	}

	@Override
	public synchronized boolean load() {
		boolean ok = super.load();
		if (!ok) {
			// Falls back to data from the older storage format when the current storage cannot be
			// loaded.
			ok = loadFrom(DataMigration20160914.getInstance().getPushStorage());
		}
		if (!ok) return false;

		token = getString(2, null);
		// An empty string is stored for "no token", so it reads back as null.
		if (token != null && token.length() == 0) {
			token = null;
		}
		// Defaults to enabled when nothing is stored.
		pushEnabled = getBoolean(1, true);

		return true;
	}

	@Override
	public synchronized boolean save() {
		try {
			setString(2, token == null ? "" : token);
			setBoolean(1, pushEnabled);

			return super.save();
		} catch (Throwable t) {
			return false;
		}
	}
}
