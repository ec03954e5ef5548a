/*
 * Each run of the periodic job syncs notification sounds and polls once through
 * NotifyService.pollOnce, unless the service loop is already running. It then tries to start
 * NotifyService so that polling continues in the foreground. pollOnce calls cancel when an auth
 * error clears the session.
 */
package com.AlreZo.ktmarkeetapk;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.c;
import androidx.work.g;
import androidx.work.h;
import androidx.work.k;
import androidx.work.l;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Периодический фоновый опрос через WorkManager; после опроса запускает службу уведомлений. */
public final class NotifyWorker extends Worker {
    private static final String NAME = "kt-notify";

    public NotifyWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void schedule(Context context) {
        androidx.work.a constraints = new androidx.work.a.a_2()
                .b(h.CONNECTED)
                .a();
        // Fifteen minutes is the shortest period WorkManager accepts for periodic work.
        k request = new k.a(NotifyWorker.class, 15, TimeUnit.MINUTES)
                .d(constraints)
                .a();
        // KEEP: уже запланированная задача остаётся.
        l.d(context).c(NAME, c.KEEP, request);
    }

    public static void cancel(Context context) {
        l.d(context).a(NAME);
    }

    @Override
    public g.a doWork() {
        Context context = a();
        DeviceSession session = new DeviceSession(context);
        if (!session.hasToken()) return g.a.a();
        NotificationSounds.sync(context, AppConfig.get(context));
        // The service loop is already polling, so the worker skips both its own poll and the start
        // attempt.
        if (NotifyService.running) return g.a.a();

        try {
            // When pollOnce returns false, for example because the token is gone, the service is
            // not started.
            if (!NotifyService.pollOnce(context, session, new AppApi(context))) {
                return g.a.a();
            }
        } catch (IOException transientFailure) {
            // Сбой опроса: служба всё равно пробует запуститься.
        }
        // Reached after a successful poll or an IOException; start itself returns early when the
        // loop is running or no token remains.
        NotifyService.start(context);
        return g.a.a();
    }
}
