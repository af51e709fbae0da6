/*
 * Runs a foreground service whose low-importance, ongoing notification keeps the process alive,
 * and opens MainActivity through HuwoGlassesWakeHelper.launchIntent when tapped. Callers use start
 * and stop, which send ACTION_START or ACTION_STOP to onStartCommand. onCreate registers the
 * channel first, so the notification built in onStartCommand has a channel to post to. Any action
 * other than stop, including a null intent, puts the service in the foreground and asks to be
 * restarted.
 */
package com.lorriro.callme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * 智能眼镜常驻连接保活前台服务。
 * <p>
 * 该服务提供：
 * <ul>
 *   <li>前台常驻通知，使应用在后台保持运行；</li>
 *   <li>点击通知可拉起 MainActivity。</li>
 * </ul>
 */
public class HuwoGlassesKeepAliveService extends Service {

    public static final String CHANNEL_ID = "huwo_glasses_keepalive";
    public static final String ACTION_START = "com.lorriro.callme.action.GLASSES_KEEPALIVE_START";
    public static final String ACTION_STOP = "com.lorriro.callme.action.GLASSES_KEEPALIVE_STOP";

    private static final int NOTIF_ID = 26081201;

    /**
     * Sends ACTION_START through startForegroundService, which obliges the service to call
     * startForeground soon after. Any failure to start is swallowed, so callers never see an
     * exception.
     */
    public static void start(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, HuwoGlassesKeepAliveService.class);
        intent.setAction(ACTION_START);
        try {
            context.startForegroundService(intent);
        } catch (Throwable ignored) {
        }
    }

    public static void stop(Context context) {
        if (context == null) return;
        // Delivers ACTION_STOP so the service removes its notification and stops itself. If that
        // delivery throws, stopService is tried directly, and its failure is ignored too.
        try {
            Intent intent = new Intent(context, HuwoGlassesKeepAliveService.class);
            intent.setAction(ACTION_STOP);
            context.startService(intent);
        } catch (Throwable e) {
            try {
                context.stopService(new Intent(context, HuwoGlassesKeepAliveService.class));
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service after START_STICKY. It is
        // treated as a start so the notification comes back.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification notification = buildNotification();
        try {
            // On Android 14 and later the connected-device foreground type is passed. If that call
            // throws, a call without a type is tried, and if both fail the service stops itself
            // instead of running without a notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NOTIF_ID, notification);
            }
        } catch (Throwable e) {
            try {
                startForeground(NOTIF_ID, notification);
            } catch (Throwable ignored) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void ensureChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "智能眼镜常驻连接",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("眼镜已连接时保持后台运行，说「路马」可唤醒呼我Ai");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        Intent open = HuwoGlassesWakeHelper.launchIntent(this, "notification");
        // Request code 1001 keeps this PendingIntent separate from the wake notification's 2002
        // one, so FLAG_UPDATE_CURRENT here never rewrites that one's extras.
        PendingIntent pi = PendingIntent.getActivity(this, 1001, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("呼我Ai · 眼镜已连接")
                .setContentText("说「路马 / LUMA」可唤醒并拍照给 AI 分析")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
