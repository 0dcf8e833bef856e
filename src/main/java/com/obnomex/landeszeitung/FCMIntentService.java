/*
 * Supplies the app-specific values that PushService asks for: the app title and default message
 * from string resources, the main activity class from App as notification target, and a drawable
 * icon. Received pushes are ignored because the body of onPushReceived is empty.
 */
package com.obnomex.landeszeitung;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import java.util.Map;

public class FCMIntentService extends PushService {

    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        FCMIntentService.enabled = enabled;
    }

    @Override
    public String getAppTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    protected String getDefaultMessage() {
        return getString(R.string.push_default_msg_new_issue_available);
    }

    @Override
    public Class<?> getTargetActivity() {
        return App.getInstance().getMainActivityClass();
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.push_icon;
    }

    /**
     * Returns the static flag set through setEnabled, not a measured state; it stays false until
     * setEnabled(true) is called.
     */
    @Override
    public boolean isAppInForeground() {
        return enabled;
    }

    @Override
    public void onPushReceived(String topic, Map<String, String> data) {

    }

}
