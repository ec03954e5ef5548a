/*
 * Each run of the periodic job syncs notification sounds and polls once through
 * NotifyService.pollOnce, unless the service loop is already running. It then tries to start
 * NotifyService so that polling continues in the foreground. pollOnce calls cancel when an auth
 * error clears the session.
 */
package com.AlreZo.ktmarkeetapk;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Периодический фоновый опрос через WorkManager; после опроса запускает службу уведомлений. */
public final class NotifyWorker extends Worker {
    private static final String NAME = "kt-notify";

    public NotifyWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Fifteen minutes is the shortest period WorkManager accepts for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // KEEP: уже запланированная задача остаётся.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(NAME);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        DeviceSession session = new DeviceSession(context);
        if (!session.hasToken()) return ListenableWorker.Result.success();
        NotificationSounds.sync(context, AppConfig.get(context));
        // The service loop is already polling, so the worker skips both its own poll and the start
        // attempt.
        if (NotifyService.running) return ListenableWorker.Result.success();

        try {
            // When pollOnce returns false, for example because the token is gone, the service is
            // not started.
            if (!NotifyService.pollOnce(context, session, new AppApi(context))) {
                return ListenableWorker.Result.success();
            }
        } catch (IOException transientFailure) {
            // Сбой опроса: служба всё равно пробует запуститься.
        }
        // Reached after a successful poll or an IOException; start itself returns early when the
        // loop is running or no token remains.
        NotifyService.start(context);
        return ListenableWorker.Result.success();
    }
}
