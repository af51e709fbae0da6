/*
 * Asks for the notification permission on Android 13 or later when it has not been granted, then
 * starts the keep-alive service at once without waiting for the user's answer.
 */
package com.lorriro.callme;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/** 应用入口：申请通知权限并启动眼镜保活服务。通知与唤醒意图都打开这里。 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both notifications need this grant from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // This runs on every onCreate, so each time the activity is recreated it sends the start
        // request again.
        HuwoGlassesKeepAliveService.start(this);
    }
}
