/*
 * Brings the app forward when the glasses report a wake, and keeps small handoff state in the
 * huwo_glasses_prefs preferences. bringAppToFront classifies the reason with isRealWakeReason and
 * checks isAppInForeground. It may record a pending wake through markPendingWake, then posts a
 * full-screen notification, starts MainActivity directly and briefly turns the screen on.
 * consumePendingWake and consumePendingImage each read that state once, clearing what they return.
 */
package com.lorriro.callme;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * 眼镜唤醒「弹出应用」通知辅助类。
 * <p>
 * 说「路马」时，在后台向手机发一条高优先级全屏意图通知，
 * 点击后（或直接）拉起 MainActivity。
 */
public final class HuwoGlassesWakeHelper {

    private HuwoGlassesWakeHelper() {
    }

    public static final String WAKE_CHANNEL_ID = "huwo_glasses_wake";
    public static final String ACTION_WAKE = "com.lorriro.callme.action.GLASSES_WAKE";
    public static final String EXTRA_WAKE = "huwo_glasses_wake";
    public static final String EXTRA_REASON = "huwo_wake_reason";
    public static final String PREFS = "huwo_glasses_prefs";
    public static final String KEY_PENDING_WAKE = "pending_luma_wake";
    public static final String KEY_WAKE_AT = "pending_luma_wake_at";
    public static final String KEY_PENDING_IMAGE = "pending_hd_image_path";

    /**
     * Fixed ID, so a new wake notification replaces any that is still showing instead of stacking.
     */
    private static final int WAKE_NOTIF_ID = 26081202;

    /** 说「路马」时：弹出唤醒通知并直接拉起应用（Android 后台启动受限，直拉为兜底）。 */
    public static void bringAppToFront(Context context, String reason) {
        if (context == null) return;
        // Four cases follow. In the background with a real wake, it marks, notifies, launches and
        // wakes the screen. In the background with any other reason, it still notifies and
        // launches but leaves no pending flag. In the foreground with a real wake, it only marks.
        // In the foreground with any other reason, it does nothing.
        boolean realWake = isRealWakeReason(reason);
        boolean inForeground = isAppInForeground(context);

        // 非真实唤醒且已在前台时不做任何事（避免每次 ensure_home 都弹拍照页）。
        if (inForeground && !realWake) {
            return;
        }

        if (inForeground && realWake) {
            // 用户主动说路马且 App 已在前台：只打标，不再 startActivity
            markPendingWake(context, reason);
            return;
        }

        if (realWake) markPendingWake(context, reason);
        // Registering the channel on each call means notify never targets a channel that does not
        // exist yet.
        ensureWakeChannel(context);

        Intent launch = launchIntent(context, reason);
        PendingIntent fullScreen = PendingIntent.getActivity(context, 2002, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // One PendingIntent serves as both tap target and full-screen intent. Auto-cancel and the
        // 8000 ms timeout remove the notification once it is tapped or after eight seconds.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, WAKE_CHANNEL_ID)
                .setContentTitle("路马已唤醒")
                .setContentText("正在打开呼我Ai，分析眼前画面…")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(fullScreen)
                .setFullScreenIntent(fullScreen, true)
                .setTimeoutAfter(8000);

        try {
            NotificationManagerCompat.from(context).notify(WAKE_NOTIF_ID, nb.build());
        } catch (Throwable ignored) {
        }

        // 兜底直拉（不同系统行为不一）
        try {
            context.startActivity(launch);
        } catch (Throwable ignored) {
        }
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "huwo:glasses_luma_wake");
                // The timed acquire releases the lock by itself after 3000 ms, so no release call
                // is needed.
                wl.acquire(3000);
            }
        } catch (Throwable ignored) {
        }
    }

    public static Intent launchIntent(Context context, String reason) {
        Intent open = new Intent(context, MainActivity.class);
        open.setAction(ACTION_WAKE);
        // NEW_TASK allows starting from a non-activity context. REORDER_TO_FRONT brings an
        // existing MainActivity forward, and SINGLE_TOP hands the intent to onNewIntent when the
        // activity is already on top.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(EXTRA_WAKE, true);
        open.putExtra(EXTRA_REASON, reason != null ? reason : "luma");
        return open;
    }

    /** WebView ensure_home 等非真实唤醒，不能弹出拍照全屏。 */
    public static boolean isRealWakeReason(String reason) {
        // Checks run in order, so exclusions win. Null or empty gives true, "hotword_wake" gives
        // true through "wake", and "luma_photo" gives false because "photo" is tested before
        // "luma". "js" gives false, and an unmatched reason such as "tap" also gives false.
        if (reason == null || reason.isEmpty()) return true;
        String r = reason.toLowerCase(java.util.Locale.US);
        if (r.contains("ensure_home") || r.contains("voice_start") || r.equals("js")) return false;
        if (r.contains("hd_image") || r.contains("photo")) return false;
        return r.contains("luma") || r.contains("wake") || r.contains("路马") || "luma".equals(r);
    }

    public static void markPendingWake(Context context, String reason) {
        if (context == null) return;
        // Stores the flag, the current time and the reason. The EXTRA_REASON string is reused as
        // the preference key for the reason.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PENDING_WAKE, true)
                .putLong(KEY_WAKE_AT, System.currentTimeMillis())
                .putString(EXTRA_REASON, reason != null ? reason : "luma")
                .apply();
    }

    public static void clearPendingWake(Context context) {
        if (context == null) return;
        // Only the flag is reset. The timestamp and reason stay until the next markPendingWake
        // overwrites them.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PENDING_WAKE, false)
                .apply();
    }

    public static boolean consumePendingWake(Context context) {
        if (context == null) return false;
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean wake = p.getBoolean(KEY_PENDING_WAKE, false);
        long at = p.getLong(KEY_WAKE_AT, 0);
        if (!wake) return false;
        // 超过 2 分钟的 pending 视为陈旧
        if (at > 0 && System.currentTimeMillis() - at > 120_000) {
            p.edit().putBoolean(KEY_PENDING_WAKE, false).apply();
            return false;
        }
        // Clearing before returning true makes each wake one-shot: a second call returns false.
        p.edit().putBoolean(KEY_PENDING_WAKE, false).apply();
        return true;
    }

    /** 保存眼镜高清图路径，供之后取用。 */
    public static void savePendingImage(Context context, String path) {
        // Null or empty paths are ignored, so they cannot overwrite a path already saved.
        if (context == null || path == null || path.isEmpty()) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_IMAGE, path)
                .apply();
    }

    public static String consumePendingImage(Context context) {
        if (context == null) return "";
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String path = p.getString(KEY_PENDING_IMAGE, "");
        if (path == null || path.isEmpty()) return "";
        // Removing the key lets each saved path be returned once; later calls get the empty string
        // until savePendingImage runs again.
        p.edit().remove(KEY_PENDING_IMAGE).apply();
        return path;
    }

    public static void ensureWakeChannel(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                WAKE_CHANNEL_ID, "路马唤醒", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("说路马时弹出并打开呼我Ai");
        ch.enableVibration(true);
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /** 是否已忽略电池优化。 */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Any failure, including a missing service, is reported as not ignoring optimizations.
            return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable e) {
            return false;
        }
    }

    /** 申请忽略电池优化。 */
    public static Intent batteryOptimizationIntent(Context context) {
        try {
            // If building the package-specific request throws, the general battery optimization
            // list is returned instead. Neither intent adds FLAG_ACTIVITY_NEW_TASK, unlike
            // appDetailsIntent.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            return intent;
        } catch (Throwable e) {
            return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
    }

    /** 打开应用详情设置页。 */
    public static Intent appDetailsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean isAppInForeground(Context context) {
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            // Only a process whose name equals the package name counts. A null process list throws
            // inside the loop and ends up as false.
            for (android.app.ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && p.processName != null && p.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }
}
