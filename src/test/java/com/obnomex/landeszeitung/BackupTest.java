package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;

import android.app.backup.BackupAgent;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.IBackupManager;
import android.content.Context;

import com.obnomex.util.DeviceIdentificationHash;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J24: the first start on this device is recorded in the preferences file the backup agent the
 * manifest names backs up, and Android's backup is told that the app's data changed.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    /** The packages whose data Android's backup service was told changed. */
    private static final List<String> changed = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void backupService() {
        ShadowServiceManager.addBinderService(Context.BACKUP_SERVICE, IBackupManager.class, (IBackupManager) Proxy.newProxyInstance(
                IBackupManager.class.getClassLoader(), new Class<?>[]{IBackupManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dataChanged")) {
                        changed.add((String) args[0]);
                    }
                    return null;
                }));
    }

    @Test
    public void firstStartRecordedInTheBackedUpPreferencesAndSignalled() throws Exception {
        AppRun.launchAndSettle();
        Context app = RuntimeEnvironment.getApplication();
        @SuppressWarnings("unchecked")
        Class<? extends BackupAgent> cls = (Class<? extends BackupAgent>) Class.forName(app.getApplicationInfo().backupAgentName);
        BackupAgentHelper agent = (BackupAgentHelper) Robolectric.buildBackupAgent(cls).create().get();
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.values().iterator().next(), "mPrefGroups");

        assertEquals(Collections.singleton(new DeviceIdentificationHash(app).getIdentifier()),
                app.getSharedPreferences(files[0], Context.MODE_PRIVATE).getStringSet("prefAppRunnedOnDevicesSet", null));
        assertEquals(Collections.singletonList(app.getPackageName()), changed);
    }
}
