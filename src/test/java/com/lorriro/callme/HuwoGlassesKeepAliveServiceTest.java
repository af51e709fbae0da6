/*
 * These Robolectric tests drive the keep-alive service by hand. The static start and stop helpers
 * only queue a service intent, and the tests pass that intent to onStartCommand on an instance
 * they created. They check two things. A start or a null restart returns START_STICKY and posts an
 * ongoing, low-importance notification whose tap reopens MainActivity with a wake action. A stop
 * intent returns START_NOT_STICKY and removes the foreground state.
 */
package com.lorriro.callme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class HuwoGlassesKeepAliveServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the service without delivering any intent, so each test chooses what onStartCommand
     * receives.
     */
    private HuwoGlassesKeepAliveService createService() {
        return Robolectric.buildService(HuwoGlassesKeepAliveService.class).create().get();
    }

    @Test
    public void startRunsInForegroundWithNotificationThatOpensTheApp() {
        HuwoGlassesKeepAliveService.start(app);
        // start only records the intent in the shadow application. The service does nothing until
        // onStartCommand is called below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HuwoGlassesKeepAliveService.ACTION_START, started.getAction());
        HuwoGlassesKeepAliveService service = createService();

        // Flags 0 and startId 1 match a first, normal delivery of the start intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(HuwoGlassesKeepAliveService.CHANNEL_ID, n.getChannelId());
        assertEquals("呼我Ai · 眼镜已连接", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(HuwoGlassesKeepAliveService.CHANNEL_ID).getImportance());
        // The content intent is a PendingIntent. The shadow exposes the intent it wraps, so its
        // target, action and extras can be checked.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(HuwoGlassesWakeHelper.ACTION_WAKE, tap.getAction());
        assertEquals("notification", tap.getStringExtra(HuwoGlassesWakeHelper.EXTRA_REASON));
    }

    @Test
    public void restartWithNullIntentShowsTheNotificationAgain() {
        HuwoGlassesKeepAliveService service = createService();
        // A null intent is what Android delivers when it recreates a sticky service after killing
        // its process.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(HuwoGlassesKeepAliveService.CHANNEL_ID,
                shadowOf(service).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void stopLeavesForegroundAndStopsItself() {
        HuwoGlassesKeepAliveService service = createService();
        // Puts the service in the foreground first, so the stop path has something to undo.
        service.onStartCommand(null, 0, 1);
        HuwoGlassesKeepAliveService.stop(app);
        Intent stop = shadowOf(app).getNextStartedService();

        // startId 2 marks this as the second command sent to the same instance.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2));
        ShadowService shadow = shadowOf(service);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
        // The notification must be removed as well, not left showing after foreground mode ends.
        assertTrue(shadow.getNotificationShouldRemoved());
    }
}
