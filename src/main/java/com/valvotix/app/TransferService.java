/*
 * Runs one file-sharing session as a foreground service. Static entry points record a provisional
 * state and send intents, and onStartCommand dispatches start, resume, retry and cancel. A
 * background thread then either prepares a new room and share link or re-checks a saved session,
 * before handing it to a TransferEngine. Engine callbacks and the expiry timer become
 * TransferSnapshot values, which publish saves to SessionStore, shows in the notification and
 * announces with a package-scoped broadcast. The static current snapshot is shared between callers
 * and the service instance. The stopping flag makes late callbacks, timers and preparation steps
 * stop short once a cancel, expiry or destroy has begun.
 */
package com.valvotix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TransferService extends Service implements TransferEngine.Listener {
    public static final String ACTION_STATE_CHANGED = "com.valvotix.app.STATE_CHANGED";
    public static final String EXTRA_OPEN_SESSION = "openSession";
    private static final String ACTION_START = "com.valvotix.app.START";
    private static final String ACTION_CANCEL = "com.valvotix.app.CANCEL";
    private static final String ACTION_RESUME = "com.valvotix.app.RESUME";
    private static final String ACTION_RETRY = "com.valvotix.app.RETRY";
    private static final String EXTRA_URIS = "uris";
    private static final String EXTRA_TURNSTILE = "turnstile";
    private static final String EXTRA_SESSION = "session";
    private static final String CHANNEL_ID = "valvotix_transfers";
    private static final int NOTIFICATION_ID = 2101;
    /**
     * Read by callers outside the service and written from several threads. It is static, so it
     * outlives a service instance but not the process; SessionStore is the fallback when it holds
     * no session.
     */
    private static volatile TransferSnapshot current = TransferSnapshot.IDLE;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written on the preparation thread and read on others, hence volatile. It is null until
     * startEngine runs and again after onDestroy.
     */
    private volatile TransferEngine engine;
    /**
     * Non-null while prepare or restore runs; each clears it in finally, and onStartCommand treats
     * a non-null value as busy.
     */
    private Thread preparationThread;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by cancel, expiry and destroy, and reset only when a new start, resume or retry begins.
     * Callbacks check it so that nothing is published after an end state.
     */
    private volatile boolean stopping;
    private String sessionId = "";
    /**
     * Epoch milliseconds from the room or the saved record; a value of 0 makes onState skip its
     * expiry check.
     */
    private long sessionExpiresAt;
    private Runnable expiryCheck;

    public static TransferSnapshot snapshot(Context context) {
        // The in-memory value wins while a session is running or named. Only an idle, sessionless
        // value falls back to the active saved record, for example in a fresh process where
        // current is back to IDLE.
        if (current.isActive() || !current.sessionId.isBlank()) return current;
        SessionRecord active = SessionStore.active(context.getApplicationContext());
        return active == null ? current : active.snapshot;
    }

    public static boolean hasActive(Context context) {
        return current.isActive() || SessionStore.active(context.getApplicationContext()) != null;
    }

    public static void start(Context context, ArrayList<Uri> uris, String turnstileToken) {
        // Only one session at a time: a start while one is running or saved as active is silently
        // ignored.
        if (hasActive(context)) return;
        // Set before the service starts so snapshot() callers see PREPARING at once;
        // onStartCommand also shows this value in the first foreground notification.
        current = new TransferSnapshot(TransferSnapshot.Phase.PREPARING, "Preparing private link…", "Checking selected files.", "", 0, 0, 0);
        Intent intent = new Intent(context, TransferService.class)
                .setAction(ACTION_START)
                .putParcelableArrayListExtra(EXTRA_URIS, new ArrayList<>(uris))
                .putExtra(EXTRA_TURNSTILE, turnstileToken);
        // startForegroundService requires the service to call startForeground soon. The START,
        // resume and retry paths do this before starting their background threads.
        context.startForegroundService(intent);
    }

    public static void ensureActive(Context context) {
        // Nothing to do if this process already runs a session; otherwise a saved active session
        // is resumed by its id.
        if (current.isActive()) return;
        SessionRecord active = SessionStore.active(context.getApplicationContext());
        if (active == null) return;
        Intent intent = new Intent(context, TransferService.class)
                .setAction(ACTION_RESUME)
                .putExtra(EXTRA_SESSION, active.id);
        context.startForegroundService(intent);
    }

    public static void retry(Context context, String sessionId) {
        SessionRecord record = SessionStore.get(context.getApplicationContext(), sessionId);
        // canRetry is judged against the current wall clock. A record that cannot be retried
        // leaves everything unchanged.
        if (record == null || !record.canRetry(System.currentTimeMillis())) return;
        // The PREPARING snapshot carries the record's id and expiry and is saved before the intent
        // goes out. onStartCommand accepts a retry whose saved phase is PREPARING even if canRetry
        // no longer holds.
        current = new TransferSnapshot(TransferSnapshot.Phase.PREPARING, "Retrying connection…", "Reopening the saved session.", record.shareLink, 0, record.totalBytes, 0, record.id, record.expiresAt);
        SessionStore.updateSnapshot(context.getApplicationContext(), current);
        context.startForegroundService(new Intent(context, TransferService.class).setAction(ACTION_RETRY).putExtra(EXTRA_SESSION, record.id));
    }

    public static void cancel(Context context, String sessionId) {
        // Plain startService, because a cancel never brings the service to the foreground. A null
        // id becomes blank, which onStartCommand treats as a cancel of whatever is held.
        context.startService(new Intent(context, TransferService.class)
                .setAction(ACTION_CANCEL)
                .putExtra(EXTRA_SESSION, sessionId == null ? "" : sessionId));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Runs on every service creation; creating a channel again with the same id is allowed by
        // the platform.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW
        ));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting a sticky service, and is handled as a
        // resume of the active saved session.
        String action = intent == null ? ACTION_RESUME : intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            String requested = intent == null ? "" : intent.getStringExtra(EXTRA_SESSION);
            // A fresh instance that runs nothing may not know its session yet, so it adopts the
            // requested one from the store first. A request naming any other session does not
            // cancel the one held here, and stops the service only when it holds none.
            boolean idle = engine == null && preparationThread == null;
            if (requested != null && !requested.isBlank() && sessionId.isBlank() && idle) {
                SessionRecord record = SessionStore.get(this, requested);
                if (record != null) {
                    current = record.snapshot;
                    sessionId = record.id;
                    sessionExpiresAt = record.expiresAt;
                }
            }
            // For example, while holding session A, a cancel for B leaves A running, and a cancel
            // for A or with a blank id ends A.
            if (requested != null && !requested.isBlank() && !requested.equals(sessionId)) {
                if (idle) stopSelf();
            } else {
                cancelActive("Transfer cancelled", false);
            }
            return START_NOT_STICKY;
        }
        // Any non-cancel intent while preparation or an engine is running is ignored, which keeps
        // one session per instance.
        if (engine != null || preparationThread != null) return START_STICKY;
        if (ACTION_START.equals(action)) {
            // Shows the PREPARING value that start() placed in current, and goes foreground before
            // the slow work on the thread.
            startInForeground(current);
            acquireWakeLock();
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_URIS);
            String token = intent.getStringExtra(EXTRA_TURNSTILE);
            // stopping may still be true from an earlier end on this instance, and would make
            // prepare return early.
            stopping = false;
            // File loading and network calls run off the main thread. Null extras become an empty
            // list and a blank token.
            preparationThread = new Thread(
                    () -> prepare(uris == null ? new ArrayList<>() : uris, token == null ? "" : token),
                    "valvotix-prepare");
            preparationThread.start();
            return START_STICKY;
        }
        String requested = intent == null ? "" : intent.getStringExtra(EXTRA_SESSION);
        // A blank id, as in the null-intent restart, picks the store's active record; otherwise
        // the named record is used.
        SessionRecord record = requested == null || requested.isBlank() ? SessionStore.active(this) : SessionStore.get(this, requested);
        boolean retry = ACTION_RETRY.equals(action);
        // A retry goes ahead if the record can still be retried or retry() already marked it
        // PREPARING. A resume needs the saved snapshot to be in an active phase. Anything else
        // restores nothing and stops the service.
        if (record == null || (retry ? !record.canRetry(System.currentTimeMillis()) && record.snapshot.phase != TransferSnapshot.Phase.PREPARING : !record.snapshot.isActive())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Adopts the saved state before going foreground so the notification and later snapshots
        // carry this session's id and expiry.
        current = record.snapshot;
        sessionId = record.id;
        sessionExpiresAt = record.expiresAt;
        startInForeground(current);
        acquireWakeLock();
        stopping = false;
        preparationThread = new Thread(() -> restore(record), "valvotix-restore");
        preparationThread.start();
        return START_STICKY;
    }

    private void prepare(List<Uri> uris, String turnstileToken) {
        try {
            List<SelectedFile> files = SelectedFile.load(this, uris);
            // Each blocking step is followed by a stopping check, so a cancel during preparation
            // ends before a room is created or an engine is started.
            if (stopping) return;
            long totalBytes = 0;
            // addExact throws ArithmeticException on overflow; the catch turns that into a failed
            // state instead of a wrapped total.
            for (SelectedFile file : files) totalBytes = Math.addExact(totalBytes, file.size);

            RoomApi.Config config = RoomApi.loadConfig();
            if (stopping) return;
            RoomApi.Room room = RoomApi.createRoom(turnstileToken);
            if (stopping) return;
            // A fresh 32-byte key for each session; it is put into the link and saved with the
            // record.
            byte[] key = CryptoUtil.randomBytes(32);
            // Without a share code, the fragment carries the room id, key, receiver ticket and
            // role as separate parameters. With one, it carries just the code and the key joined
            // by a dot.
            String shareLink = room.shareCode().isBlank()
                    ? "https://share.example/transfer#r=" + room.roomId()
                    + "&k=" + CryptoUtil.base64Url(key)
                    + "&t=" + room.receiverTicket()
                    + "&role=receive"
                    : "https://share.example/transfer#" + room.shareCode()
                    + "." + CryptoUtil.base64Url(key);
            // Set before snapshot() below, which copies sessionId and sessionExpiresAt into the
            // value.
            sessionId = room.roomId();
            sessionExpiresAt = room.expiresAt();
            TransferSnapshot waiting = snapshot(
                    TransferSnapshot.Phase.WAITING,
                    "Private link ready",
                    "Waiting for the recipient. You can leave this screen.",
                    shareLink,
                    0,
                    totalBytes
            );
            SessionRecord record = new SessionRecord(System.currentTimeMillis(), files, totalBytes, config.raw(), room, key, shareLink, waiting);
            // Stored before the link is published and the engine starts, so a later resume or
            // snapshot(Context) can find it.
            SessionStore.upsert(this, record);
            current = waiting;
            publish(waiting);
            startEngine(record);
            // Called after startEngine, so the expiry timer starts once the link is live.
            scheduleExpiry();
        } catch (Exception error) {
            fail(message(error));
        } finally {
            // Cleared on every exit, including the early stopping returns, so onStartCommand no
            // longer sees the instance as busy.
            preparationThread = null;
        }
    }

    private void restore(SessionRecord record) {
        try {
            // A link that ran out while the service was not running is expired without touching
            // the files or the network.
            if (record.snapshot.phase == TransferSnapshot.Phase.WAITING && System.currentTimeMillis() >= record.expiresAt) {
                expireActive();
                return;
            }
            // Confirm the saved file permissions are still usable.
            for (SelectedFile file : record.files) {
                InputStream input = getContentResolver().openInputStream(file.uri);
                // A null stream counts as lost access. A revoked grant or a missing file throws on
                // its own and also ends in fail.
                if (input == null) throw new IllegalStateException("Android no longer has access to " + file.name + ".");
                input.close();
            }
            if (stopping) return;
            // The restored state restarts in WAITING at 0 bytes, whatever phase was saved, and the
            // engine starts over.
            TransferSnapshot waiting = snapshot(
                    TransferSnapshot.Phase.WAITING, "Private link active", "Waiting for the recipient. You can leave this screen.",
                    record.shareLink, 0, record.totalBytes);
            current = waiting;
            publish(waiting);
            startEngine(record);
            scheduleExpiry();
        } catch (Exception error) {
            fail(message(error));
        } finally {
            preparationThread = null;
        }
    }

    /**
     * A cancel or destroy that set stopping before the engine was published finds no engine, so
     * the engine is closed here instead of started.
     */
    private void startEngine(SessionRecord record) {
        TransferEngine created = new TransferEngine(this, record.files, record.totalBytes, record.rtcConfig, record.room, record.secret, record.shareLink, this);
        engine = created;
        if (stopping) created.close();
        else created.start();
    }

    private void scheduleExpiry() {
        // Keeps at most one pending check: a new expiry replaces the old callback.
        if (expiryCheck != null) handler.removeCallbacks(expiryCheck);
        expiryCheck = () -> {
            // Rechecked when it fires, so a session that was stopped, has left WAITING, or had its
            // expiry pushed later by a resume ticket is left alone.
            if (!stopping && current.phase == TransferSnapshot.Phase.WAITING && System.currentTimeMillis() >= sessionExpiresAt) expireActive();
        };
        // The delay is at least 1 ms; an expiry already 5 s in the past still posts a check that
        // fires at once. The check runs on the main looper whatever thread schedules it.
        handler.postDelayed(expiryCheck, Math.max(1, sessionExpiresAt - System.currentTimeMillis()));
    }

    private void expireActive() {
        // Set first so the engine's reactions to its cancel are ignored.
        stopping = true;
        if (engine != null) engine.cancel();
        TransferSnapshot expired = snapshot(TransferSnapshot.Phase.EXPIRED, "Link expired", "No recipient joined before this link expired.", current.shareLink, current.transferredBytes, current.totalBytes);
        current = expired;
        publish(expired);
        releaseWakeLock();
        // DETACH keeps the EXPIRED notification visible after the service stops.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    @Override
    public void onState(TransferSnapshot.Phase phase, String title, String detail, String shareLink, long transferred, long total) {
        if (stopping) return;
        // A WAITING report after the deadline becomes an expiry on the main thread instead of a
        // fresh waiting state; an expiry of 0 never triggers this.
        if (phase == TransferSnapshot.Phase.WAITING && sessionExpiresAt > 0 && System.currentTimeMillis() >= sessionExpiresAt) {
            handler.post(this::expireActive);
            return;
        }
        TransferSnapshot value = snapshot(phase, title, detail, shareLink, transferred, total);
        current = value;
        publish(value);
    }

    @Override
    public void onResumeTicket(String ticket, long expiresAt) {
        // Without a session id there is no record to attach the ticket to.
        if (sessionId == null || sessionId.isBlank()) return;
        // Expiry only moves later. For example, a kept value of 1,000 and a ticket expiry of 900
        // keep 1,000, and the store and timer both get the kept value.
        sessionExpiresAt = Math.max(sessionExpiresAt, expiresAt);
        SessionStore.updateSenderTicket(this, sessionId, ticket, sessionExpiresAt);
        scheduleExpiry();
    }

    @Override
    public void onTerminal(boolean success, String message) {
        if (stopping) return;
        if (success) {
            // Transferred is set to total, so the permille comes out at 1000 whenever total is
            // positive.
            TransferSnapshot value = snapshot(TransferSnapshot.Phase.COMPLETE, "Transfer complete", message, current.shareLink, current.totalBytes, current.totalBytes);
            current = value;
            publish(value);
        } else {
            // fail already releases the lock and stops the service; the repeated calls below find
            // nothing left to release.
            fail(message);
        }
        releaseWakeLock();
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    private void fail(String message) {
        // A cancel or expiry already published its own end, e.g. when its interrupt made a
        // preparation step throw.
        if (stopping) return;
        TransferSnapshot value = snapshot(TransferSnapshot.Phase.FAILED, "Transfer stopped", message, current.shareLink, current.transferredBytes, current.totalBytes);
        current = value;
        publish(value);
        releaseWakeLock();
        // DETACH leaves the FAILED notification visible once the service has stopped.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    private void cancelActive(String message, boolean expired) {
        stopping = true;
        // Interrupting the preparation thread cuts its blocking work short.
        if (preparationThread != null) preparationThread.interrupt();
        if (engine != null) engine.cancel();
        TransferSnapshot.Phase phase = expired ? TransferSnapshot.Phase.EXPIRED : TransferSnapshot.Phase.CANCELLED;
        String title = expired ? "Link expired" : "Transfer cancelled";
        TransferSnapshot value = snapshot(phase, title, message, current.shareLink, current.transferredBytes, current.totalBytes);
        current = value;
        publish(value);
        releaseWakeLock();
        // REMOVE takes the notification away, unlike the detach used for complete, failed and
        // expired ends.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private TransferSnapshot snapshot(TransferSnapshot.Phase phase, String title, String detail, String shareLink, long transferred, long total) {
        // Progress in thousandths, capped at 1000. For example, 250 of 1,000 bytes gives 250, and
        // a zero total gives 0.
        int permille = total > 0 ? (int) Math.min(1000, transferred * 1000 / total) : 0;
        return new TransferSnapshot(phase, title, detail, shareLink == null ? "" : shareLink, transferred, total, permille, sessionId, sessionExpiresAt);
    }

    private void publish(TransferSnapshot snapshot) {
        // Saves the state, refreshes the single notification id and tells in-app listeners;
        // setPackage keeps the broadcast inside this app.
        SessionStore.updateSnapshot(this, snapshot);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(snapshot));
        sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(getPackageName()));
    }

    private void startInForeground(TransferSnapshot snapshot) {
        Notification notification = notification(snapshot);
        // On SDK 29 and up, the data-sync type is passed to startForeground.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION_ID, notification);
    }

    private Notification notification(TransferSnapshot snapshot) {
        Intent openIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_OPEN_SESSION, snapshot.sessionId);
        // Request codes 0 here and 1 for cancel keep the two PendingIntents apart. UPDATE_CURRENT
        // replaces the extras so the latest session id is used.
        PendingIntent open = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_valvotix)
                .setContentTitle(snapshot.title)
                .setContentText(snapshot.detail)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(snapshot.isActive())
                .setCategory(Notification.CATEGORY_PROGRESS);
        if (snapshot.phase == TransferSnapshot.Phase.SENDING) {
            // The maximum of 1000 matches progressPermille; other phases show no bar.
            builder.setProgress(1000, snapshot.progressPermille, false);
        }
        if (snapshot.isActive()) {
            PendingIntent cancel = PendingIntent.getService(
                    this,
                    1,
                    new Intent(this, TransferService.class).setAction(ACTION_CANCEL).putExtra(EXTRA_SESSION, snapshot.sessionId),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.addAction(new Notification.Action.Builder(null, "Cancel", cancel).build());
        }
        return builder.build();
    }

    private void acquireWakeLock() {
        // A lock that is already held is kept rather than replaced.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager powerManager = getSystemService(PowerManager.class);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValvoTix::Transfer");
        // Not reference counted, so one release frees it. The timeout of 21,600,000 ms (six hours)
        // frees it if no end path does.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(6 * 60 * 60 * 1000L);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // The platform calls this when the foreground-service time limit runs out. It is handled
        // as a cancel, so the notification is removed.
        cancelActive("Android's background-transfer time limit was reached. Bring the app to the foreground and start again.", false);
    }

    @Override
    public void onDestroy() {
        // Set first so engine callbacks arriving during close are ignored.
        stopping = true;
        if (expiryCheck != null) handler.removeCallbacks(expiryCheck);
        if (engine != null) engine.close();
        engine = null;
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static String message(Throwable error) {
        String text = error.getMessage();
        // Falls back to the exception's simple class name when its message is null or blank.
        return text == null || text.isBlank() ? error.getClass().getSimpleName() : text;
    }

    static String formatBytes(long bytes) {
        // Values under 1024 print as whole bytes.
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int index = -1;
        // Divides by 1024 until the value is below 1024 or the unit reaches TB. For example, 1,536
        // gives "1.50 KB" and 10,485,760 gives "10.0 MB".
        do {
            value /= 1024;
            index++;
        } while (value >= 1024 && index < units.length - 1);
        // Two decimals below 10 and one from 10 up; Locale.US keeps a dot as the decimal
        // separator.
        return String.format(Locale.US, value >= 10 ? "%.1f %s" : "%.2f %s", value, units[index]);
    }
}
