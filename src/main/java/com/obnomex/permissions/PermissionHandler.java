/*
 * Tracks one runtime-permission request at a time. A caller gets an exec for a set of permissions
 * from createExec, gives it a callback and calls requestIfNeeded. If every permission is already
 * granted, the callback runs at once; otherwise the system dialog is opened with request code
 * 10001. The Activity must forward its permission result to onPermissionResult, which removes
 * granted permissions from the pending set and runs the callback only when none remain pending.
 * The static activeExec links these two steps, and each call to createExec replaces it.
 */
package com.obnomex.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;

public class PermissionHandler {
    private static PermissionHandler instance = null;
    public static final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Only the most recently created exec. It is cleared after its result is handled, or at once
     * when requestIfNeeded finds everything granted.
     */
    private static PermissionExec activeExec = null;

    public static PermissionHandler getInstance() {
        if(instance == null) {
            instance = new PermissionHandler();
        }
        return instance;
    }


    /**
     * A later call replaces the active exec, so a result for code 10001 is then matched against
     * the newest exec only.
     */
    public synchronized PermissionExec createExec(String[] permissions) {
        return activeExec = new PermissionExec(permissions);
    }

    public synchronized boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returns true only for code 10001 while an exec is waiting, so the caller can pass other
        // codes on. Example: [WRITE, READ] with results [GRANTED, DENIED] removes WRITE, keeps
        // READ pending, skips the callback and still clears the exec.
        if(requestCode == 10001 && activeExec != null) {
            // drop every granted permission from the pending set
            for(int i = 0; i < permissions.length; i++) {
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    activeExec.pendingPermissions.remove(permissions[i]);
                }
            }
            // An exception from the callback is swallowed, so the exec is still cleared and true
            // is still returned.
            try {
                if(activeExec.pendingPermissions.isEmpty()) {
                    activeExec.callback.run();
                }
            } catch (Throwable ignored) {}

            activeExec = null;
            return true;
        }
        return false;
    }

    public static class PermissionExec {
        String[] permissions;
        HashSet<String> pendingPermissions = new HashSet<>();
        Runnable callback;

        public PermissionExec setCallback(Runnable callback) {
            this.callback = callback;
            return this;
        }

        /**
         * @return true if already permission granted, false otherwise
         */
        public boolean requestIfNeeded(Activity activity) {
            // Below API level 23 permissions are granted at install, so ok stays true and the
            // callback runs directly. The loop stops at the first permission not granted.
            boolean ok = true;
            if(permissions != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                            ok = false;
                            break;
                        }
                    }
                }
            }
            if(ok) {
                callback.run();

                activeExec = null;
            } else {
                if(Build.VERSION.SDK_INT >= 23) {
                    // The whole array is requested, including permissions already granted; the
                    // answer arrives through onPermissionResult.
                    activity.requestPermissions(permissions, 10001);
                }
            }
            return ok;

        }

        /**
         * Every requested permission starts out pending, and duplicates collapse into one set
         * entry.
         */
        protected PermissionExec(String[] permissions) {
            this.permissions = permissions;

            for(int i = 0; i < this.permissions.length; i++) {
                pendingPermissions.add(permissions[i]);
            }
        }
    }

}
