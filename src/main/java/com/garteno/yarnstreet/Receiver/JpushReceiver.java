/*
 * Reacts to push broadcasts from the JPush SDK and picks a branch by the intent action. A new
 * registration ID is kept both in the UserManager singleton and in shared preferences. A custom
 * message becomes a local notification whose tap sends a broadcast back to this same receiver with
 * the opened action. The third branch therefore handles both SDK notifications and these local
 * ones. That branch brings the app forward with the push extras attached under
 * Constant.EXTRA_JPUSH_BUNDLE.
 */
package com.garteno.yarnstreet.Receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import cn.jpush.android.api.JPushInterface;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.activity.HomeActivity;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.UserManager;

public class JpushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            UserManager.getInstance().setRegistrationID(regId);
            // commit() writes synchronously, so the ID is stored before the receiver returns.
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferences_first), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("registration_id", regId);
            editor.commit();
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            String title = bundle.getString(JPushInterface.EXTRA_TITLE);
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.news)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setDefaults(Notification.DEFAULT_ALL);

            // 点击通知时回到本接收器处理打开事件
            Intent receiverIntent = new Intent(context, JpushReceiver.class);
            receiverIntent.setAction(JPushInterface.ACTION_NOTIFICATION_OPENED);
            // The original extras travel with the tap so the opened branch can hand them on to the
            // activity.
            receiverIntent.putExtras(bundle);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so a tap delivers the latest message's bundle.
            PendingIntent intentBack = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(intentBack);
            Notification noti = builder.build();
            noti.flags = Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed ID 0 makes each new message replace the previous notification instead of
            // stacking.
            notificationManager.notify(0, noti);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // A receiver context is not an activity, so both branches need FLAG_ACTIVITY_NEW_TASK.
            // When the app is alive, HomeActivity is opened directly; otherwise the package's
            // launch intent starts the app.
            if (CommonUtil.isAppAlive(context, "com.garteno.yarnstreet")) {
                Intent homeIntent = new Intent(context, HomeActivity.class);
                homeIntent.putExtra(Constant.EXTRA_JPUSH_BUNDLE, bundle);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(homeIntent);
            } else {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.garteno.yarnstreet");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                launchIntent.putExtra(Constant.EXTRA_JPUSH_BUNDLE, bundle);
                context.startActivity(launchIntent);
            }
        }
    }
}
