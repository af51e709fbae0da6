/*
 * These Robolectric tests cover the wake helper. A faked running-process list decides whether
 * bringAppToFront sees the app as backgrounded. In that case it posts a full-screen alert, starts
 * MainActivity and takes a wake lock. In the foreground it does none of these. Separately, only
 * real wake reasons set a pending-wake flag in shared preferences, which consumePendingWake
 * returns once and only while fresh. Other tests cover the one-shot pending image path and the
 * battery and settings intents.
 */
package com.lorriro.callme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class HuwoGlassesWakeHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Replaces the ActivityManager's process list with one foreground process of the given name.
     * This lets a test make the helper see either the app's own process or only some other one.
     */
    private void runningProcess(String name) {
        RunningAppProcessInfo p = new RunningAppProcessInfo(name, 1, null);
        p.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(p));
    }

    @Test
    public void lumaInBackgroundAlertsLaunchesWakesAndMarks() {
        // Only a process with a :glasses suffix is running, and the test expects the helper to
        // treat the app as backgrounded in that case.
        runningProcess(app.getPackageName() + ":glasses");
        HuwoGlassesWakeHelper.bringAppToFront(app, "luma");

        Notification alert = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(HuwoGlassesWakeHelper.WAKE_CHANNEL_ID, alert.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(alert.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(HuwoGlassesWakeHelper.ACTION_WAKE, launched.getAction());
        assertEquals("luma", launched.getStringExtra(HuwoGlassesWakeHelper.EXTRA_REASON));
        // The wake lock is still held after bringAppToFront returns.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(HuwoGlassesWakeHelper.consumePendingWake(app));
    }

    @Test
    public void backgroundAlertsForAnyReasonButMarksOnlyRealOnes() {
        // An empty process list also counts as background.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        HuwoGlassesWakeHelper.bringAppToFront(app, "ensure_home");
        assertEquals(1, shadowOf(nm).size());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // ensure_home still triggers the alert and the launch, but it is not a real wake reason,
        // so no pending wake is left to consume.
        assertFalse(HuwoGlassesWakeHelper.consumePendingWake(app));
    }

    @Test
    public void foregroundMarksRealWakeOnlyAndDoesNothingElse() {
        // Now the app's own package is the foreground process.
        runningProcess(app.getPackageName());
        HuwoGlassesWakeHelper.bringAppToFront(app, "ensure_home");
        assertFalse(HuwoGlassesWakeHelper.consumePendingWake(app));
        HuwoGlassesWakeHelper.bringAppToFront(app, "路马");
        assertTrue(HuwoGlassesWakeHelper.consumePendingWake(app));
        // In the foreground, neither call posted a notification, started an activity or took a
        // wake lock.
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void realWakeReasons() {
        // Null and empty reasons count as real wakes.
        assertTrue(HuwoGlassesWakeHelper.isRealWakeReason(null));
        assertTrue(HuwoGlassesWakeHelper.isRealWakeReason(""));
        // Case does not matter, and prefixes before luma or 路马 are accepted, as in LUMA, js_luma
        // and 说路马.
        assertTrue(HuwoGlassesWakeHelper.isRealWakeReason("LUMA"));
        assertTrue(HuwoGlassesWakeHelper.isRealWakeReason("glasses_wake"));
        assertTrue(HuwoGlassesWakeHelper.isRealWakeReason("说路马"));
        assertTrue(HuwoGlassesWakeHelper.isRealWakeReason("js_luma"));
        // The rule is more than a substring check on luma: luma_photo fails, as do a bare js and
        // the notification reason sent by the keep-alive notification.
        assertFalse(HuwoGlassesWakeHelper.isRealWakeReason("js"));
        assertFalse(HuwoGlassesWakeHelper.isRealWakeReason("luma_photo"));
        assertFalse(HuwoGlassesWakeHelper.isRealWakeReason("wake_ensure_home"));
        assertFalse(HuwoGlassesWakeHelper.isRealWakeReason("notification"));
    }

    @Test
    public void pendingWakeIsConsumedOnceAndNotAfterClearOrWhenStale() {
        // The first consume returns true, and the second finds the flag already cleared.
        HuwoGlassesWakeHelper.markPendingWake(app, "luma");
        assertTrue(HuwoGlassesWakeHelper.consumePendingWake(app));
        assertFalse(HuwoGlassesWakeHelper.consumePendingWake(app));

        HuwoGlassesWakeHelper.markPendingWake(app, "luma");
        HuwoGlassesWakeHelper.clearPendingWake(app);
        assertFalse(HuwoGlassesWakeHelper.consumePendingWake(app));

        HuwoGlassesWakeHelper.markPendingWake(app, "luma");
        // Reads the stored timestamp directly, so the test can age it without waiting.
        SharedPreferences p = app.getSharedPreferences(HuwoGlassesWakeHelper.PREFS, Context.MODE_PRIVATE);
        long at = p.getLong(HuwoGlassesWakeHelper.KEY_WAKE_AT, 0);
        // Moving the mark back 120_001 ms puts it just over two minutes old, so consume treats it
        // as stale.
        p.edit().putLong(HuwoGlassesWakeHelper.KEY_WAKE_AT, at - 120_001).apply();
        assertFalse(HuwoGlassesWakeHelper.consumePendingWake(app));
        // The true default passes only if the key was written as false. So a stale consume clears
        // the flag by writing false rather than removing the key.
        assertFalse(p.getBoolean(HuwoGlassesWakeHelper.KEY_PENDING_WAKE, true));
    }

    @Test
    public void pendingImageIsOneShotAndEmptyPathIgnored() {
        HuwoGlassesWakeHelper.savePendingImage(app, "/sdcard/glasses/1.jpg");
        // An empty path does not overwrite the path saved just before it.
        HuwoGlassesWakeHelper.savePendingImage(app, "");
        assertEquals("/sdcard/glasses/1.jpg", HuwoGlassesWakeHelper.consumePendingImage(app));
        // Consuming clears the saved path, and a missing image reads back as an empty string, not
        // null.
        assertEquals("", HuwoGlassesWakeHelper.consumePendingImage(app));
    }

    @Test
    public void batteryAndSettingsIntentsNameThisApp() {
        // The shadow PowerManager starts with no exemption, so the helper reports false until the
        // test grants one.
        assertFalse(HuwoGlassesWakeHelper.isIgnoringBatteryOptimizations(app));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(HuwoGlassesWakeHelper.isIgnoringBatteryOptimizations(app));

        Intent battery = HuwoGlassesWakeHelper.batteryOptimizationIntent(app);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // Both intents must carry a package: URI for com.lorriro.callme.r800, which differs from
        // the Java package of these classes.
        assertEquals("package:com.lorriro.callme.r800", battery.getDataString());
        Intent details = HuwoGlassesWakeHelper.appDetailsIntent(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.lorriro.callme.r800", details.getDataString());
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((details.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
