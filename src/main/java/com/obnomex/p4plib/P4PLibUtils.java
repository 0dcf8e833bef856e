/*
 * Static helpers for turning interactive objects into JSON, finding this process among the running
 * app processes, reading and writing text files, and classifying HTTP method names. The process
 * and file helpers catch failures and report them through a null or false return value rather than
 * an exception.
 */
package com.obnomex.p4plib;

import android.app.ActivityManager;
import android.content.Context;

import com.obnomex.pdf.interactive.InteractiveObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class P4PLibUtils {
	public static JSONArray toJsonArray(final List<InteractiveObject> interactiveObjects) {
		final JSONArray result = new JSONArray();

		if (interactiveObjects != null)
			for (int c = 0; c < interactiveObjects.size(); c++) result.put(interactiveObjects.get(c).toJson());

		return result;
	} // toJsonArray

	public static ActivityManager.RunningAppProcessInfo findRunningProcessInfo(final Context context) {
		try {
			final int pid = android.os.Process.myPid();
			final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			// Any failure, including a null process list, is caught and yields null, as does
			// finding no entry with the current pid.
			for (ActivityManager.RunningAppProcessInfo p : processes) if (p.pid == pid) return p;
		} catch (Throwable t) {
		}
		return null;
	} // findRunningProcessInfo

	public static String readFileText(final File file, final String charsetName) {
		BufferedReader r = null;
		StringBuilder result = null;
		try {
			r = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
			String line = r.readLine();
			// Lines are joined with '\n', which drops the file's own line endings and any trailing
			// newline; for an empty file the result stays null.
			result = new StringBuilder(line);
			while ((line = r.readLine()) != null) result.append('\n').append(line);
		} catch (final Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				r.close();
			} catch (final Throwable t2) {
			}
		}

		return result != null ? result.toString() : null;
	}

	/** True if HTTP request can have message body. */
	public static boolean isEntityMethod(String method) {
		// Every body method also counts as an entity method; names are compared case-sensitively,
		// so lower-case names return false.
		return isBodyMethod(method)
				|| method.equals("OPTIONS")
				|| method.equals("DELETE")
				|| method.equals("PROPFIND")
				|| method.equals("MKCOL")
				|| method.equals("LOCK");
	}

	public static boolean isBodyMethod(String method) {
		return method.equals("POST")
				|| method.equals("PUT")
				|| method.equals("PATCH")
				|| method.equals("PROPPATCH")
				|| method.equals("REPORT");
	}

	public static boolean writeJsonFile(final File file, final InteractiveObject io) {
		try {
			final JSONObject json = io.getExtraData();
			// An object without extra data counts as success, and no file is written.
			if (json == null) return true;
			final java.io.PrintWriter out = new java.io.PrintWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(file)));
			out.print(json.toString());
			out.flush();
			out.close();
			return true;
		} catch (final Throwable t) {
			t.printStackTrace();
		}
		return false;
	} // writeJsonFile
}
