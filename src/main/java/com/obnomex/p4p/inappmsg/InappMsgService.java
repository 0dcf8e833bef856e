/*
 * Process-wide entry point to in-app messaging, which builds the storage and library in `init` and
 * forwards later calls to them. The storage file name is the MD5 hex of the hashed Android id plus
 * `.iamsg`, in the external files directory. Its key is derived from the same id. Until `init`
 * succeeds, every instance method does nothing or returns an empty list.
 */
package com.obnomex.p4p.inappmsg;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InappMsgService {
	private static InappMsgService	instance;
	private static boolean			initialized	= false;

	private File					directory;
	private InappMsgLib				lib;

	public void confirm(InappMsgListener listener, InappMessage m) {
		if (!initialized) {
			return;
		}

		String udid = Settings.getInstance().getHashedAndroidId();
		String appName = ClientConfig.instance.getUserAgent();
		lib.confirm(listener, appName, udid, m, false);
	}

	public void refresh() {
		if (!initialized) {
			return;
		}
		if (initialized) {
			String udid = Settings.getInstance().getHashedAndroidId();
			String appName = ClientConfig.instance.getUserAgent();
			// Fetches synchronously on the calling thread with no listener.
			lib.fetch(null, appName, udid, true);
		}
	}

	private InappMsgService() {

	}

	public static InappMsgService getInstance() {
		if (instance == null) {
			instance = new InappMsgService();
		}
		return instance;
	}

	/**
	 * If either URL is empty, `init` returns false and leaves the service uninitialized.
	 */
	public static boolean init(String fetchUrl, String confirmUrl, int purgeAfter) {
		if (!TextUtils.isEmpty(fetchUrl) && !TextUtils.isEmpty(confirmUrl)) {
			StringBuilder builder = (new StringBuilder()).append("");
			builder.append(Settings.getInstance().getHashedAndroidId());
			builder = builder.append(".iamsg");
			String filename = Settings.md5Hex(builder.toString());
			File file = new File(App.getInstance().getExternalFilesDirectory(), filename);
			// Stored messages are loaded only if a storage file from an earlier run exists.
			boolean hasPreviousMsg = file.exists();

			InappMsgLib lib = new InappMsgLib(file.getAbsolutePath(), ClientConfig.instance.deriveThirdKey(Settings.getInstance()
					.getHashedAndroidId()), fetchUrl, confirmUrl, hasPreviousMsg, purgeAfter);
			// Each successful `init` replaces any earlier instance.
			InappMsgService.instance = new InappMsgService();
			instance.lib = lib;
			instance.directory = new File(App.getInstance().getExternalFilesDirectory(), ".inappmsgs");

			if (!instance.directory.isDirectory()) {
				instance.directory.mkdirs();
			}

			InappMsgService.initialized = true;
			// Right after setup, confirmations for all pending messages are started.
			instance.confirmAll(null);

			return true;
		} else {
			return false;
		}
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public List<InappMessage> getPendingMessages() {
		if (!initialized) {
			return new ArrayList<InappMessage>(1);
		}
		// Confirmations are started asynchronously, so the list returned is the state before they
		// finish.
		confirmAll(null);
		return lib.getPendingMessages();
	}

	public File getDirectory() {
		return directory;
	}

	public List<InappMessage> getArchivedMessages() {
		if (!initialized) {
			return new ArrayList<InappMessage>(1);
		}

		return lib.getArchivedMessages();
	}

	public void confirmAll(InappMsgListener listener) {
		if (!initialized) {
			return;
		}
		String udid = Settings.getInstance().getHashedAndroidId();
		String appName = ClientConfig.instance.getUserAgent();
		lib.confirmAll(listener, appName, udid);
	}
}
