/*
 * Builds and registers an Android notification channel from the static settings in
 * MxpBaseProperties, using the wrapped context for resources, the package name and the
 * notification service. createChannel does the whole job in one pass: it checks the channel id,
 * sets lights, vibration, description and badge, attaches an optional sound from a raw resource,
 * and then registers the channel. The private helpers repeat the sound step, delete the channel or
 * look it up, each keyed by the same configured id. The NotificationChannel API needs Android 8.0
 * (API 26) or later.
 */
package com.solvador.command;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;

public class MXPNotificationChannel extends ContextWrapper {

    public MXPNotificationChannel(Context context) {
        super(context);
    }

    /**
     * Returns null and registers nothing when the configured id is null or empty; otherwise it
     * returns the same channel object it handed to the notification manager.
     */
    public final NotificationChannel createChannel(){
        String channelId = MxpBaseProperties.notificationChannelId;
        String channelName = MxpBaseProperties.notificationChannelName;

        NotificationChannel notificationChannel = null;

        if (channelId != null && !"".equals(channelId)) {
            // The configured name and importance are used as they are, while lights and vibration
            // are switched on whatever the settings say.
            notificationChannel = new NotificationChannel(MxpBaseProperties.notificationChannelId, channelName, MxpBaseProperties.notificationChannelImportance);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setDescription(MxpBaseProperties.notificationChannelDescription);
            notificationChannel.setShowBadge(MxpBaseProperties.notificationChannelSetShowBadge);
            if (MxpBaseProperties.notificationChannelSound != null && !"".equals(MxpBaseProperties.notificationChannelSound)) {
                String resourceName = MxpBaseProperties.notificationChannelSound;
                // The setting is a file name, but raw resource names have no extension, so
                // everything from the last dot on is cut: "alert.mp3" becomes "alert" and
                // "a.b.wav" becomes "a.b".
                if (resourceName.contains(".")) {
                    resourceName = resourceName.substring(0, resourceName.lastIndexOf('.'));
                }

                Resources resources = getResources();
                // getIdentifier returns 0 when this package has no raw resource with that name, so
                // a missing sound file leaves the channel's default sound in place instead of
                // failing.
                int resourceId = resources.getIdentifier(resourceName, "raw", getPackageName());
                if (resourceId > 0) {
                    Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + resourceId);
                    notificationChannel.setSound(
                            sound,
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build()
                    );
                }
            }
            // Registration comes after every setter because, once a channel exists, the system
            // keeps its own copy and ignores most later changes from the app apart from name and
            // description.
            NotificationManager manager = getNotificationManager();
            manager.createNotificationChannel(notificationChannel);
        }

        return notificationChannel;
    }


    /**
     * Runs the same sound lookup as createChannel on a channel passed in and returns that channel,
     * unchanged when no sound is set or the raw resource is not found.
     */
    private NotificationChannel applySound(NotificationChannel notificationChannel){
        if (MxpBaseProperties.notificationChannelSound != null && !"".equals(MxpBaseProperties.notificationChannelSound)) {
            String resourceName = MxpBaseProperties.notificationChannelSound;
            if (resourceName.contains(".")) {
                resourceName = resourceName.substring(0, resourceName.lastIndexOf('.'));
            }

            Resources resources = getResources();
            int resourceId = resources.getIdentifier(resourceName, "raw", getPackageName());
            if (resourceId > 0) {
                Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + resourceId);
                notificationChannel.setSound(
                        sound,
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build()
                );
            }
        }

        return notificationChannel;
    }

    /**
     * Removes the channel with the configured id; it does nothing when the id is null or empty.
     */
    private void deleteChannel(){
        String channelId = MxpBaseProperties.notificationChannelId;

        if (channelId != null && !"".equals(channelId)) {
            NotificationManager manager = getNotificationManager();
            manager.deleteNotificationChannel(channelId);
        }
    }

    /**
     * Returns the registered channel for the configured id, or null when the id is null or empty.
     */
    private NotificationChannel getChannel(){
        String channelId = MxpBaseProperties.notificationChannelId;

        if (channelId != null && !"".equals(channelId)) {
            return getNotificationManager().getNotificationChannel(channelId);
        }else{
            return null;
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
