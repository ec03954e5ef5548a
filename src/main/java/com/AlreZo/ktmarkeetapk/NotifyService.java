/*
 * Polls the server on its own thread inside a foreground service. onStartCommand promotes the
 * service with Notifier.serviceNotification, checks the session and starts run. run calls pollOnce
 * every half second and backs off after errors. pollOnce is shared with NotifyWorker and is
 * synchronized, so the two never poll at once. The static running flag tells start and the worker
 * that the loop is alive.
 */
package com.AlreZo.ktmarkeetapk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

/** Служба переднего плана, которая в цикле опрашивает сервер и показывает уведомления. */
public final class NotifyService extends Service {
    /**
     * True only while run executes; start and NotifyWorker read it from other threads, hence
     * volatile.
     */
    static volatile boolean running;

    /**
     * Set by onDestroy before the interrupt, so run exits without calling stopSelf on a service
     * that is already being destroyed.
     */
    private volatile boolean stopping;
    private Thread loop;

    public static boolean start(Context context) {
        // Without a stored token there is nothing to poll, so false is returned and nothing is
        // started.
        if (running) return true;
        if (!new DeviceSession(context).hasToken()) return false;
        try {
            ContextCompat.startForegroundService(context, new Intent(context, NotifyService.class));
            return true;
        } catch (IllegalStateException | SecurityException notAllowed) {
            // Запуск службы из фона может быть запрещён системой.
            return false;
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, NotifyService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : 0;
        try {
            ServiceCompat.startForeground(this, Notifier.SERVICE_ID, Notifier.serviceNotification(this), type);
        } catch (RuntimeException promotionTimedOut) {
            // Не удалось перейти на передний план.
            stopSelf();
            return START_NOT_STICKY;
        }
        // The token is checked only after the foreground promotion, so a service started without a
        // session stops immediately.
        if (!new DeviceSession(this).hasToken()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated start commands reuse a live loop instead of starting a second thread.
        if (loop == null || !loop.isAlive()) {
            stopping = false;
            loop = new Thread(this::run, "kt-notify");
            loop.start();
        }
        return START_STICKY;
    }

    private void run() {
        running = true;
        DeviceSession session = new DeviceSession(this);
        AppApi api = new AppApi(this);
        int failures = 0;
        try {
            while (!stopping) {
                long pause;
                try {
                    // A false result from pollOnce, such as when no token remains, ends the loop,
                    // and the finally block then stops the service.
                    if (!pollOnce(this, session, api)) return;
                    pause = 500;
                    failures = 0;
                } catch (AppApi.ApiException e) {
                    // Reaching here with 401 or 403 means pollOnce already cleared the session, so
                    // polling ends.
                    if (e.status == 401 || e.status == 403) return;
                    failures++;
                    // A positive server retry delay, given in seconds, takes precedence; otherwise
                    // the pause comes from backoff.
                    pause = e.retryAfterSeconds > 0 ? e.retryAfterSeconds * 1_000L : backoff(failures);
                } catch (IOException e) {
                    failures++;
                    pause = backoff(failures);
                }
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException ignored) {
                    // The interrupt comes from onDestroy and ends the loop.
                    return;
                }
            }
        } finally {
            running = false;
            // Only a loop that ended on its own stops the service; after onDestroy, stopping is
            // already true.
            if (!stopping) stopSelf();
        }
    }

    private static long backoff(int attempt) {
        // The pause doubles from 4 s at attempt 1 (2 s times 2^1) to 64 s at attempt 5; attempt 6
        // and later give 128 s, which is capped at 120 s.
        long pause = (1L << Math.min(6, attempt)) * 2_000L;
        return Math.min(120_000L, pause);
    }

    /**
     * Один опрос сервера. synchronized, чтобы служба и фоновая задача не опрашивали одновременно.
     * false — продолжать опрос не нужно.
     */
    static synchronized boolean pollOnce(Context context, DeviceSession session, AppApi api) throws IOException {
        // The token read here is both the one sent with the request and the one compared on auth
        // failure, so a token replaced mid-request is never cleared.
        String expected = session.token();
        if (expected == null) return false;
        try {
            String originalCursor = session.cursor();
            AppApi.PollResult result = api.poll(expected, originalCursor);
            // session.applyPoll receives that token, the new cursor and a callback that shows the
            // items, and its boolean becomes the return value.
            return session.applyPoll(expected, result.cursor, () -> {
                // Первый опрос без курсора только задаёт курсор: старые события не показываются.
                if (originalCursor.isEmpty()) return;
                for (AppApi.PollItem item : result.items) {
                    Notifier.show(context, item);
                }
            });
        } catch (AppApi.ApiException e) {
            // The worker is cancelled and notifications are removed only when the failed token was
            // still current and got cleared. Otherwise nothing is thrown, and the result says
            // whether a newer token is stored.
            if (e.status == 401 || e.status == 403) {
                // Токен уже сменился — новый токен не трогаем.
                if (!session.clearIfCurrent(expected)) return session.hasToken();
                NotifyWorker.cancel(context);
                Notifier.cancelAll(context);
            }
            throw e;
        }
    }

    @Override
    public void onDestroy() {
        // stopping is set before the interrupt so that run skips stopSelf, and running is cleared
        // here so start can launch a fresh instance at once.
        stopping = true;
        if (loop != null) loop.interrupt();
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not offered.
        return null;
    }
}
