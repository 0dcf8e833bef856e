package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J24: the first start on this device (here, after another phone's backup was restored) is recorded
 * in the preferences file the backup agent the manifest names backs up, and Android's backup is told
 * that the app's data changed.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    /** The packages whose data Android's backup service was told changed. */
    private static final List<String> changed = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void backupService() {
        // Every proxy call answers null. Only dataChanged is recorded, with its package name
        // argument.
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
        // restored from another phone's backup: that phone's identifier is recorded
        Context app = RuntimeEnvironment.getApplication();
        // The file is written before launch so the app finds it as restored state. Its name must
        // match the preference group the agent backs up, which is checked below.
        File prefs = new File(app.getDataDir(), "shared_prefs/backup_appPreferences.xml");
        prefs.getParentFile().mkdirs();
        // This is the SharedPreferences XML form of a string set holding one other device's
        // identifier.
        Files.write(prefs.toPath(), ("<map><set name=\"prefAppRunnedOnDevicesSet\">"
                + "<string>other-phone-0-Fairphone-FP4</string></set></map>").getBytes(StandardCharsets.UTF_8));
        AppRun.launchAndSettle();
        @SuppressWarnings("unchecked")
        Class<? extends BackupAgent> cls = (Class<? extends BackupAgent>) Class.forName(app.getApplicationInfo().backupAgentName);
        BackupAgentHelper agent = (BackupAgentHelper) Robolectric.buildBackupAgent(cls).create().get();
        // These read private framework fields of the helper dispatcher and the first registered
        // helper, which is taken to be the preferences helper.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.values().iterator().next(), "mPrefGroups");

        // the file on disk now holds both phones
        assertEquals("backup_appPreferences", files[0]);
        String onDisk = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        assertTrue(onDisk, onDisk.contains("<string>other-phone-0-Fairphone-FP4</string>")
                && onDisk.contains("<string>" + new DeviceIdentificationHash(app).getIdentifier() + "</string>"));
        // Exactly one change notice, for this package, is expected.
        assertEquals(Collections.singletonList(app.getPackageName()), changed);
    }
}
