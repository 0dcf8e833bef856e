/*
 * Turns incoming FCM data messages into system notifications while the app is not in the
 * foreground. Subclasses supply the icon, target activity, title, foreground check and a hook that
 * receives each background message. The text comes from the "message" key, then getDefaultMessage,
 * then the "alert" field of the JSON in "apps". "sound" chooses the silent or default channel,
 * "media-url" adds a big picture loaded by Glide, and "acction" JSON may carry a deeplink for the
 * tap intent. Tokens from onNewToken and from fetchFcmToken's listener go to PushManager's
 * RegisterTokenTask on a new thread. notificationManager is set in onCreate, and the channel
 * getters and posting rely on it.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.push.BaseFirebaseMessagingService;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public abstract class PushService extends BaseFirebaseMessagingService {

    /**
     * Read in onMessageReceived; this class never adds entries, so the lookup there yields null
     * unless other code fills the table.
     */
    private static Hashtable<String, Class<?>> classByTopic = new Hashtable<>();


    protected NotificationManager notificationManager;
    protected NotificationChannel defaultChannel;
    protected NotificationChannel silentChannel;

    public static final int DEFAULT_FLAGS = 0;


    public abstract int getSmallIcon();

    public abstract Class<?> getTargetActivity();

    public abstract boolean isAppInForeground();

    public abstract void onPushReceived(String text, Map<String, String> extras);

    public abstract String getAppTitle(Context context);



    /**
     * From Android O on, creates the high-importance channel "my_channel_01" once and caches it in
     * defaultChannel. Below O, NotificationCompat ignores the channel id.
     */
    public String getDefaultChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (defaultChannel != null) return defaultChannel.getId();

            defaultChannel = new NotificationChannel("my_channel_01",
                    "General messages",
                    NotificationManager.IMPORTANCE_HIGH);
// Configure the notification channel.
            defaultChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
            defaultChannel.enableLights(true);
            defaultChannel.enableVibration(true);
            notificationManager.createNotificationChannel(defaultChannel);
            return defaultChannel.getId();
        } else {
            return "miscellaneous";
        }
    }

    public String getSilentChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (silentChannel != null) return silentChannel.getId();

            // Same pattern as the default channel, but with default importance and no sound,
            // vibration or badge.
            silentChannel = new NotificationChannel("my_channel_02",
                    "Silent messages",
                    NotificationManager.IMPORTANCE_DEFAULT);
// Configure the notification channel.
            silentChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
            silentChannel.enableLights(true);
            silentChannel.setSound(null, null);
            silentChannel.setShowBadge(false);
            silentChannel.enableVibration(false);
            notificationManager.createNotificationChannel(silentChannel);
            return silentChannel.getId();
        } else {
            return "miscellaneous";
        }

    }


    @Override
    public void onMessageReceived(final RemoteMessage message) {

        if (!ClientConfig.featureEnabled) {
            message.getFrom();
            message.getData().toString();
        }

        {



            // A failure here is printed and does not stop the notification below.
            try {
                Class<?> clz = classByTopic.get(message.getFrom());
                if (clz != null) {
                    Bundle bundle = new Bundle();
                    for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                    bundle.putString("from", message.getFrom());
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setAction("com.google.android.c2dm.intent.RECEIVE");
                    ComponentName cn = new ComponentName(App.getInstance(), clz);
                    intent.setComponent(cn);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }


            final String msg = message.getData().get("message");
            boolean playSoundIfPossible;
            try {
                // "0" gives a silent notification. A missing or non-numeric value makes parseInt
                // throw, so sound stays on; "2" also means sound.
                playSoundIfPossible = Integer.parseInt(message.getData().get("sound")) != 0;
            } catch (Throwable t) {
                playSoundIfPossible = true;
            }

            String pushMediaUrl;
            try {
                pushMediaUrl = message.getData().get("media-url");
            } catch (Throwable t) {
                pushMediaUrl = null;
            }

            // An empty or missing "message" falls back to getDefaultMessage, which returns null
            // unless overridden.
            String defaultMessage = msg != null && msg.length() > 0 ? msg : getDefaultMessage();
            String displayMessage = defaultMessage;
            // Only tried when both sources are null. optString returns "" for a missing "alert",
            // so the text becomes "" rather than null; a null "apps" throws, is caught and leaves
            // it null.
            if(displayMessage == null) {
                String appsString = message.getData().get("apps");
                try {
                    JSONObject appsObject = new JSONObject(appsString);
                    displayMessage = appsObject.optString("alert");
                    appsObject.optInt("content-available", 0);
                } catch (Throwable ignored) {
                }
            }

            final JSONObject actionJso = parseActionJson(message.getData());

            // In the foreground nothing is shown and onPushReceived is not called.
            if (!isAppInForeground()) {
                if (displayMessage != null) {
                    try {
                        Notification mBuilder;

                        String title = getAppTitle(App.getInstance());
                        // Example: title "News" and message "Hi" give the ticker "News: Hi"; a
                        // null title gives just "Hi".
                        String titleMessage = title;
                        if (titleMessage != null) {
                            titleMessage += ": " + displayMessage;
                        } else {
                            titleMessage = displayMessage;
                        }

                        App app = App.getInstance();
                        Map<String, String> extras = message.getData();

                        Intent resultIntent = new Intent(app, getTargetActivity());
                        final JSONObject jso = parseActionJson(extras);
                        if (jso != null) {
                            // A deeplink sets ACTION_VIEW and the URI while the explicit target
                            // activity is kept, so that activity receives the URI.
                            String deeplink = jso.optString("deeplink", null);
                            if (deeplink != null) {
                                resultIntent.setAction(Intent.ACTION_VIEW);
                                resultIntent.setData(Uri.parse(deeplink));
                            }
                        }

                        // All data entries are copied, plus three markers that tell the target
                        // activity the intent came from a push and what was displayed.
                        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                            resultIntent.putExtra(entry.getKey(), entry.getValue());
                        }
                        resultIntent.putExtra("extraIsPushOriginatedIntent", true);
                        resultIntent.putExtra("extraNotificationDisplayedTitle", title);
                        resultIntent.putExtra("extraNotificationDisplayedMessage", displayMessage);

                        String channelId;
                        if (!playSoundIfPossible) {
                            channelId = getSilentChannelId();
                        } else {
                            channelId = getDefaultChannelId();
                        }

                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                App.getInstance(), channelId)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true);


                        if (!playSoundIfPossible) {
                            // The silent case also clears the sound on the builder itself, besides
                            // choosing the silent channel, because channels do not exist below O.
                            builder.setDefaults(4).setSound(null);
                        } else {
                            builder.setDefaults(7);
                        }
                        builder.setTicker(titleMessage)
                                .setContentTitle(title)
                                .setContentText(displayMessage)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(displayMessage))
                                .setSmallIcon(getSmallIcon());

                        // 123 when "acction" holds parseable JSON, 124 otherwise. A new
                        // notification of the same kind replaces the one already on screen.
                        int NOTIFICATION_ID;
                        if (actionJso == null) {
                            NOTIFICATION_ID = 124;
                        } else {
                            NOTIFICATION_ID = 123;
                        }
                        // each notification opens with its own extras: its id is the request code
                        builder.setContentIntent(PendingIntent.getActivity(App.getInstance(), NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                        // With a media URL the notification is posted only once the image loads,
                        // fails to load or the load is cleared.
                        if (pushMediaUrl != null && pushMediaUrl.length() > 0) {
                            final String effectiveMediaUrl = pushMediaUrl;
                            RequestBuilder<Bitmap> requestBuilder = Glide.with(App.getInstance()
                                    .getApplicationContext()).asBitmap();
                            requestBuilder.load(effectiveMediaUrl);
                            requestBuilder = requestBuilder.signature(new ObjectKey(effectiveMediaUrl));
                            // Disk caching is off, so the image is not kept on disk between
                            // messages.
                            requestBuilder = requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
                            requestBuilder.into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().
                                            bigPicture(resource);
                                    // Hides the large icon in the expanded view so the picture is
                                    // not shown twice, while setLargeIcon keeps a thumbnail in the
                                    // collapsed view.
                                    style = style.bigLargeIcon(null);
                                    builder.setStyle(style);
                                    builder.setLargeIcon(resource);
                                    Notification n = builder.build();
                                    notificationManager.notify(NOTIFICATION_ID, n);
                                }

                                // Posts the plain notification when the image cannot be loaded.
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    Notification n = builder.build();
                                    notificationManager.notify(NOTIFICATION_ID, n);
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                    Notification n = builder.build();
                                    notificationManager.notify(NOTIFICATION_ID, n);

                                }
                            });
                        } else {
                            mBuilder = builder.build();
                            notificationManager.notify(NOTIFICATION_ID, mBuilder);
                        }

                    } catch (Exception e) {
                        // Errors are only logged; onPushReceived is still called afterwards.
                        Log.e("PushService", "Error showing push notification!", e);

                    }

                }
                // Called for every background message, even when there is no text and nothing was
                // shown.
                onPushReceived(displayMessage, message.getData());
            }

        }
    }

    public static JSONObject parseActionJson(Map<String, String> extras) {
        try {
            // A missing key, or a null map, makes parsing throw, which yields null.
            String json = extras.get("acction");
            JSONObject jso = new JSONObject(json);
            return jso;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Asynchronous; the token is handled in TokenFetchedListener. Failures are only logged.
     */
    public static void fetchFcmToken() {
        try {
            // The token arrives later in TokenFetchedListener.onComplete.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new TokenFetchedListener());

        } catch (Throwable t) {
            Log.e("PushService", "startServiceFailed!", t);
        }
    }

    protected String getDefaultMessage() {
        // Subclasses may override to supply text for messages without a "message" value.
        return null;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

    @Override
    public void onNewToken(String s) {
        // If PushManager has not been created yet, this token is not registered here.
        if (PushManager.getInstance() != null) {
            new Thread(new PushManager.RegisterTokenTask(PushManager.getInstance(), s)).start();
        }
        App.getInstance().onPurchasesUpdated();
    }

	static class TokenFetchedListener implements OnCompleteListener<InstanceIdResult>
	{
		@Override
		public void onComplete(Task<InstanceIdResult> task)
		{
			// A failed fetch returns at once, so neither registration nor onPurchasesUpdated
			// happens.
			if (!task.isSuccessful()) {
				return;
			}

			String mToken = task.getResult().getToken();

			if (PushManager.getInstance() != null) {
				new Thread(new PushManager.RegisterTokenTask(PushManager.getInstance(), mToken)).start();
			}
			App.getInstance().onPurchasesUpdated();
		}
	}
}
