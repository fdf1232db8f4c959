/*
 * Creates and posts notifications for Android 8.0 and later, where each notification must name a
 * channel. createChannel registers the "redbell" group and three channels inside it, for messages,
 * comments and notices. It must run before sendNotification posts to one of those channel ids.
 * sendNotification builds a notification whose tap opens AllActivity, with the title and body
 * passed in its extras.
 */
package com.galbeto.whatsup.facechat.services.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.AllActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NotificationManagerOreo {

    /**
     * Used as both the id and the user-visible name of the channel group.
     */
    private static final String SOSGROUP = "redbell";

    /**
     * The constants are the channel ids given to NotificationChannel and Notification.Builder;
     * source retention means the annotation leaves nothing behind at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
        String MESSAGE = "message";
        String COMMENT = "comment";
        String NOTICE = "notice";
    }


    /**
     * Oreo 8.0 필수
     **/
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(Context context) {
        String group = SOSGROUP;
        // Group은 Android 8.0 이상에서만 사용자에게 표시됩니다.
        NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(group, group);
        getManager(context).createNotificationChannelGroup(notificationChannelGroup);

        String name = context.getString(R.string.notification_channel_message_title);
        String description = context.getString(R.string.notification_channel_message_description);
        // Default importance, green light and VISIBILITY_PRIVATE, so a secure lock screen shows
        // this channel's notifications without their details.
        NotificationChannel messageChannel = new NotificationChannel(Channel.MESSAGE, name, NotificationManager.IMPORTANCE_DEFAULT);
        messageChannel.setDescription(description);
        messageChannel.setGroup(group);
        messageChannel.setLightColor(Color.GREEN);
        messageChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getManager(context).createNotificationChannel(messageChannel);

        NotificationChannel commentChannel = new NotificationChannel(Channel.COMMENT, context.getString(R.string.notification_channel_comment_title), NotificationManager.IMPORTANCE_DEFAULT);
        commentChannel.setDescription(context.getString(R.string.notification_channel_comment_description));
        commentChannel.setGroup(group);
        commentChannel.setLightColor(Color.BLUE);
        commentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getManager(context).createNotificationChannel(commentChannel);

        // Notice is the only channel with IMPORTANCE_HIGH, which lets its notifications appear as
        // heads-up alerts; MyFirebaseMessagingService posts every push to it.
        NotificationChannel noticeChannel = new NotificationChannel(Channel.NOTICE, context.getString(R.string.notification_channel_notice_title), NotificationManager.IMPORTANCE_HIGH);
        noticeChannel.setDescription(context.getString(R.string.notification_channel_notice_description));
        noticeChannel.setGroup(group);
        noticeChannel.setLightColor(Color.RED);
        noticeChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        noticeChannel.setShowBadge(true);
        getManager(context).createNotificationChannel(noticeChannel);

    }

    /**
     * createChannel and sendNotification both fetch the system NotificationManager through this on
     * each call.
     */
    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Oreo 8.0 Notification Channel
     **/
    @TargetApi(Build.VERSION_CODES.O)
    public static void sendNotification(Context context
            , int id, String channelID, String title, String msg) {

        Intent i = new Intent(context.getApplicationContext(), AllActivity.class);//실행할 액티비티를 지정
        Bundle bd = new Bundle();
        bd.putString("title", title);
        bd.putString("body", msg);
        i.putExtras(bd);

        // CLEAR_TOP closes the activities above an existing AllActivity instead of stacking a
        // second copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_ONE_SHOT means the intent can be sent only once, and
        // FLAG_UPDATE_CURRENT makes each new notification replace the extras of the last one.
        PendingIntent pi = PendingIntent.getActivity(context.getApplicationContext(), 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // A builder with a channel id needs API 26, as @TargetApi marks; if channelID names a
        // channel that was never created, Android does not show the notification.
        Notification.Builder nb = new Notification.Builder(context, channelID);
        // setActions() with no arguments leaves the notification without action buttons.
        nb
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setActions()
                /**클릭하면 삭제 적용*/
                .setAutoCancel(true);
        nb.setContentIntent(pi);

        nb.setAutoCancel(true);
        /**id값은 유일무이한 값을 사용하여야 한다.*/
        getManager(context).notify(id, nb.build());
    }


    private static int getSmallIcon() {
        return android.R.drawable.stat_notify_chat;
    }

    public void notify(int i, Notification notification) {
    }


}
