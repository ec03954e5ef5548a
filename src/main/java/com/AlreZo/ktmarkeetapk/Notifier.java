/*
 * Builds every notification the app posts. show takes a poll item, maps its channel through
 * normalizeChannel, and gets the live channel id from channelId. channelId rebuilds the channels
 * through createChannels and soundChannel when that id is missing. show then posts the item and
 * one summary per channel. On Android 8+ the configured sound is fixed into a channel whose id
 * includes the sound id, so changing the sound creates a new channel and deletes the old variants;
 * below 8 the sound goes onto each notification. serviceNotification supplies the persistent
 * notification for NotifyService, and openIntent builds the tap action for all of them.
 */
package com.AlreZo.ktmarkeetapk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Все уведомления приложения собираются здесь: каналы, иконка, цвет, сводное уведомление группы
 * и постоянное уведомление фоновой службы.
 */
public final class Notifier {

    /**
     * Only static members are used; no instance is ever created.
     */
    private Notifier() {
    }

    /**
     * CHAT, ORDERS, MAIL and GENERAL are the base keys for sound-variant channel ids, while
     * SERVICE is used as a channel id unchanged.
     */
    public static final String CHAT = "chat";
    public static final String ORDERS = "orders";
    public static final String MAIL = "mail";
    public static final String GENERAL = "general";
    public static final String SERVICE = "service";

    /**
     * Item notifications start at id 10,000 and summaries use 1000 to 1003, so none of them can
     * replace the service notification.
     */
    static final int SERVICE_ID = 1;
    /**
     * Order matters, because the index picks the summary id in show (chat 1000 through general
     * 1003), and membership decides which keys normalizeChannel keeps.
     */
    private static final List<String> CHANNELS =
            Arrays.asList(CHAT, ORDERS, MAIL, GENERAL);

    /** Создаёт каналы уведомлений на Android 8+. */
    public static synchronized void createChannels(Context context) {
        // Synchronized so that concurrent callers, such as channelId on different threads, don't
        // interleave the create-then-delete steps of soundChannel. Below API 26 there are no
        // channels at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        soundChannel(context, manager, CHAT, R.string.channel_chat, R.string.channel_chat_desc,
                NotificationManager.IMPORTANCE_HIGH);
        soundChannel(context, manager, ORDERS, R.string.channel_orders, R.string.channel_orders_desc,
                NotificationManager.IMPORTANCE_HIGH);
        soundChannel(context, manager, MAIL, R.string.channel_mail, R.string.channel_mail_desc,
                NotificationManager.IMPORTANCE_DEFAULT);
        soundChannel(context, manager, GENERAL, R.string.channel_general, R.string.channel_general_desc,
                NotificationManager.IMPORTANCE_DEFAULT);

        // The service channel keeps the fixed id SERVICE with no custom sound, minimum importance
        // and no badge.
        NotificationChannel service = channel(context, SERVICE, R.string.channel_service,
                R.string.channel_service_desc, NotificationManager.IMPORTANCE_MIN);
        service.setShowBadge(false);
        manager.createNotificationChannel(service);
    }

    /** Звук канала зависит от звука в настройках: id канала собирается из ключа и id звука. */
    private static void soundChannel(Context context, NotificationManager manager, String key,
                                     int name, int description, int importance) {
        // A channel's sound can't be changed once the channel exists, so the sound id becomes part
        // of the channel id and a new sound yields a new channel; with no ready sound the id is
        // derived from the key and a null sound id.
        AppConfig.Sound sound = NotificationSounds.ready(context, key);
        String id = SoundRules.channelId(key, sound == null ? null : sound.id);
        NotificationChannel channel = channel(context, id, name, description, importance);
        if (sound != null) {
            try {
                // Chat uses the instant-communication usage, and every other key uses plain
                // notification usage.
                channel.setSound(NotificationSounds.uri(context, sound), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(CHAT.equals(key)
                                ? AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT
                                : AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            } catch (IllegalArgumentException badFile) {
                // Звук не подошёл — канал остаётся без своего звука.
                channel = channel(context, key, name, description, importance);
                // Keeps id equal to the channel actually created, so the cleanup loop below spares
                // that channel and removes only the sound variants.
                id = key;
            }
        }
        // Re-creating an existing id leaves its sound unchanged, which is why the sound has to
        // live in the id.
        manager.createNotificationChannel(channel);

        // Удаляем прежние варианты этого канала с другим звуком.
        for (NotificationChannel old : manager.getNotificationChannels()) {
            // The channel just created is skipped, and every other id that SoundRules counts as a
            // variant of this key is deleted, leaving one channel per key.
            if (old.getId().equals(id)) continue;
            if (SoundRules.isVariantOf(old.getId(), key)) manager.deleteNotificationChannel(old.getId());
        }
    }

    /** Id канала с текущим звуком; если такого канала ещё нет, каналы создаются заново. */
    static String channelId(Context context, String key) {
        // Called before each post. If the channel for the current sound is missing, for instance
        // after the configured sound changed, all channels are rebuilt; if it is still missing,
        // the bare key is returned. Below API 26 the computed id is returned without any check.
        AppConfig.Sound sound = NotificationSounds.ready(context, key);
        String id = SoundRules.channelId(key, sound == null ? null : sound.id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null && manager.getNotificationChannel(id) == null) createChannels(context);
            if (manager != null && manager.getNotificationChannel(id) == null) return key;
        }
        return id;
    }

    private static NotificationChannel channel(Context context, String id, int name,
                                               int description, int importance) {
        // Reached only on API 26+, through createChannels and soundChannel.
        NotificationChannel channel = new NotificationChannel(id, context.getString(name), importance);
        channel.setDescription(context.getString(description));
        return channel;
    }

    /**
     * Posted by NotifyService as its foreground notification. Tapping it opens the root path with
     * request code 0, which item and summary intents never use because their codes start at
     * 10,000.
     */
    static Notification serviceNotification(Context context) {
        return new NotificationCompat.Builder(context, SERVICE)
                .setSmallIcon(R.drawable.ic_stat_kt)
                .setColor(ContextCompat.getColor(context, R.color.brand))
                .setContentTitle(context.getString(R.string.service_title))
                .setContentText(context.getString(R.string.service_text))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(openIntent(context, "/", 0))
                .build();
    }

    /** Показывает уведомление, если приложение не на экране или событие — операция персонала. */
    public static void show(Context context, AppApi.PollItem item) {
        // While the app is on screen only staff transactions get through; every other item is
        // dropped.
        if (KtApp.foreground() && !item.staffTransaction) return;
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) return;

        // key is the normalized channel key (chat, orders, mail or general), which drives the
        // channel, the group string and the summary id.
        String key = normalizeChannel(item.channel);
        // A path LinkRouter rejects is replaced by the root, so the tap intent never carries it.
        String route = LinkRouter.isSafePath(item.path) ? item.path : "/";
        // The hash is folded into 0..999,999,999 and shifted by 10,000; for example, hashCode -7
        // gives floorMod 999,999,993 and id 1,000,009,993. The same item id always maps to the
        // same notification id, and an empty id falls back to title plus body.
        int id = Math.floorMod((item.id.isEmpty() ? item.title + item.body : item.id).hashCode(),
                1_000_000_000) + 10_000;

        // An empty title falls back to the app name, while the body is used as given.
        String title = item.title.isEmpty() ? context.getString(R.string.app_name) : item.title;
        // May create or rebuild channels on API 26+ before the builder uses the id.
        String channel = channelId(context, key);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_kt)
                .setColor(ContextCompat.getColor(context, R.color.brand))
                .setContentTitle(title)
                .setContentText(item.body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(item.body))
                .setAutoCancel(true)
                .setGroup("kt." + key)
                .setVisibility(!item.staffTransaction
                        ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(CHAT.equals(key) ? NotificationCompat.CATEGORY_MESSAGE
                        : MAIL.equals(key) ? NotificationCompat.CATEGORY_EMAIL
                        : NotificationCompat.CATEGORY_STATUS)
                .setPriority((CHAT.equals(key) || ORDERS.equals(key))
                        ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setWhen(time(item.at))
                .setContentIntent(openIntent(context, route, id));

        // До Android 8 каналов нет, и звук задаётся в самом уведомлении.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // A sound the system rejects is ignored, and the notification is posted without it.
            AppConfig.Sound sound = NotificationSounds.ready(context, key);
            if (sound != null) {
                try {
                    builder.setSound(NotificationSounds.uri(context, sound));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        try {
            // The item is posted first, then the summary, whose tap intent uses request code id +
            // 1 so it does not share the item's PendingIntent.
            manager.notify(id, builder.build());

            // Сводное уведомление группы канала: одно на канал.
            Notification summary = new NotificationCompat.Builder(context, channel)
                    .setSmallIcon(R.drawable.ic_stat_kt)
                    .setColor(ContextCompat.getColor(context, R.color.brand))
                    .setContentTitle(context.getString(channelName(key)))
                    .setGroup("kt." + key)
                    .setGroupSummary(true)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    .setAutoCancel(true)
                    .setContentIntent(openIntent(context, route, id + 1))
                    .build();
            // normalizeChannel guarantees that key is in CHANNELS, so the index is 0 to 3;
            // mail, for example, gives 1002, and each new post replaces that channel's earlier
            // summary.
            manager.notify(1000 + CHANNELS.indexOf(key), summary);
        } catch (SecurityException ignored) {
        }
    }

    /** Убирает все уведомления приложения. */
    public static void cancelAll(Context context) {
        // Also called by NotifyService.pollOnce when the session is cleared after an auth error.
        NotificationManagerCompat.from(context).cancelAll();
    }

    /** «order» приводится к orders, неизвестные каналы — к general. */
    static String normalizeChannel(String channel) {
        // null and every unknown value become general; List.contains accepts null without
        // throwing.
        if ("order".equals(channel)) return ORDERS;
        if (CHANNELS.contains(channel)) return channel;
        return GENERAL;
    }

    private static int channelName(String channel) {
        switch (channel) {
            case CHAT:
                return R.string.channel_chat;
            case ORDERS:
                return R.string.channel_orders;
            case MAIL:
                return R.string.channel_mail;
            default:
                return R.string.channel_general;
        }
    }

    /**
     * PendingIntent matching ignores extras, so two intents differing only in path would share one
     * PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the older path.
     */
    static PendingIntent openIntent(Context context, String path, int requestCode) {
        // Действие уникально для каждого requestCode, чтобы PendingIntent не считались одинаковыми.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("com.AlreZo.ktmarkeetapk.OPEN." + requestCode)
                .putExtra(MainActivity.EXTRA_PATH, path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Immutable, so the receiving side can't fill in the intent; update-current refreshes the
        // path when the same request code is reused.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    private static long time(String iso) {
        // Only the first 19 characters are read, and they are read as UTC, so fractional seconds
        // and any zone suffix are dropped; null or shorter input gives the current time.
        if (iso == null || iso.length() < 19) return System.currentTimeMillis();
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = format.parse(iso.substring(0, 19));
            return date == null ? System.currentTimeMillis() : date.getTime();
        } catch (ParseException malformed) {
            // Нечитаемая метка — берётся время устройства.
            return System.currentTimeMillis();
        }
    }
}
