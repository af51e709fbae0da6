/*
 * Checks one launch of MainActivity end to end. It requests the notification permission and queues
 * the keep-alive start intent. That same intent puts the service in the foreground, and the
 * helper's wake intent resolves back to MainActivity.
 */
package com.lorriro.callme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsKeepAliveServiceAndWakeIntentsOpenMainActivity() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HuwoGlassesKeepAliveService.ACTION_START, started.getAction());
        // Builds the service with the intent the activity queued, so the real start path runs
        // rather than a null restart.
        HuwoGlassesKeepAliveService service = Robolectric
                .buildService(HuwoGlassesKeepAliveService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        Intent wake = HuwoGlassesWakeHelper.launchIntent(app, "luma");
        // resolveActivity looks the intent up against the manifest, so the wake intent must match
        // an activity that is actually declared.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(wake, 0).activityInfo.name);
    }
}
