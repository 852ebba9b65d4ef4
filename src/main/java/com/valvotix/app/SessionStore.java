/*
 * Persists SessionRecords as JSON strings in the private preferences file sessions, one entry per
 * room id, so an upsert with an existing id replaces that entry. Reads parse each string back
 * through fromJson. The two update methods load a record, rebuild it with one part changed and
 * store it again. Every public method is static synchronized, so within this process the
 * read-modify-write in updateSnapshot or updateSenderTicket cannot interleave with another store
 * call.
 */
package com.valvotix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps every SessionRecord as one JSON value in SharedPreferences, keyed by session id. The
 * service's worker threads and the UI both call it, so every method holds the class lock.
 */
public final class SessionStore {
    private static final String PREFERENCES = "sessions";

    private SessionStore() {}

    public static synchronized void upsert(Context context, SessionRecord record) {
        try {
            // commit writes before returning, so a get or list on another thread that runs
            // afterwards sees the new value.
            preferences(context).edit().putString(record.id, toJson(record).toString()).commit();
        } catch (Exception error) {
            // JSON building failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException("The session could not be saved.", error);
        }
    }

    public static synchronized SessionRecord get(Context context, String id) {
        String text = preferences(context).getString(id, null);
        // Returns null both for an unknown id and for a stored value that fromJson cannot parse.
        return text == null ? null : fromJson(text);
    }

    /** Newest first. A value that no longer parses is left out. */
    public static synchronized List<SessionRecord> list(Context context) {
        List<SessionRecord> records = new ArrayList<>();
        // Each value was stored with putString, so String.valueOf gives back the JSON text.
        for (Object value : preferences(context).getAll().values()) {
            SessionRecord record = fromJson(String.valueOf(value));
            if (record != null) records.add(record);
        }
        // Sorts by createdAt in descending order: a record created at now-5000 comes after one
        // created at now.
        records.sort(Comparator.comparingLong((SessionRecord record) -> record.createdAt).reversed());
        return records;
    }

    public static synchronized SessionRecord active(Context context) {
        // Walks the newest-first list, so when two records are active the newer one is returned.
        for (SessionRecord record : list(context)) if (record.snapshot.isActive()) return record;
        return null;
    }

    /** Stores the snapshot under its session id; one tied to no session is not stored. */
    public static synchronized void updateSnapshot(Context context, TransferSnapshot snapshot) {
        // A blank id cannot name a stored session, so the snapshot is dropped before any lookup.
        if (snapshot.sessionId.isBlank()) return;
        SessionRecord record = get(context, snapshot.sessionId);
        // A record that was never saved is not created here; only existing sessions get snapshots.
        if (record == null) return;
        // createdAt is carried over, so the record keeps its place in the newest-first list.
        upsert(context, new SessionRecord(record.createdAt, record.files, record.totalBytes, record.rtcConfig, record.room, record.secret, record.shareLink, snapshot));
    }

    /** A resume ticket replaces the sender ticket, and its expiry that of the room. */
    public static synchronized void updateSenderTicket(Context context, String id, String ticket, long expiresAt) {
        SessionRecord record = get(context, id);
        if (record == null) return;
        // Room id, receiver ticket and share code are kept. The SessionRecord constructor copies
        // expiresAt from the room, so the record's own expiry follows the new ticket's.
        RoomApi.Room room = new RoomApi.Room(record.room.roomId(), ticket, record.room.receiverTicket(), record.room.shareCode(), expiresAt);
        upsert(context, new SessionRecord(record.createdAt, record.files, record.totalBytes, record.rtcConfig, room, record.secret, record.shareLink, record.snapshot));
    }

    private static SharedPreferences preferences(Context context) {
        // The application context makes every caller reach the same preferences file, whatever
        // Context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static JSONObject toJson(SessionRecord record) throws Exception {
        JSONArray files = new JSONArray();
        // SelectedFile.toJson leaves out the URI, so it is added here; fromJson needs it to
        // rebuild the file.
        for (SelectedFile file : record.files) files.put(file.toJson().put("uri", file.uri.toString()));
        RoomApi.Room room = record.room;
        TransferSnapshot snapshot = record.snapshot;
        // The secret is written in standard Base64, and fromJson decodes it with the matching
        // decoder.
        return new JSONObject()
                .put("createdAt", record.createdAt)
                .put("files", files)
                .put("totalBytes", record.totalBytes)
                .put("rtcConfig", record.rtcConfig)
                .put("room", new JSONObject().put("roomId", room.roomId()).put("senderTicket", room.senderTicket())
                        .put("receiverTicket", room.receiverTicket()).put("shareCode", room.shareCode()).put("expiresAt", room.expiresAt()))
                .put("secret", Base64.getEncoder().encodeToString(record.secret))
                .put("shareLink", record.shareLink)
                .put("snapshot", new JSONObject().put("phase", snapshot.phase.name()).put("title", snapshot.title)
                        .put("detail", snapshot.detail).put("shareLink", snapshot.shareLink)
                        .put("transferredBytes", snapshot.transferredBytes).put("totalBytes", snapshot.totalBytes)
                        .put("progressPermille", snapshot.progressPermille).put("sessionId", snapshot.sessionId)
                        .put("expiresAt", snapshot.expiresAt));
    }

    private static SessionRecord fromJson(String text) {
        try {
            JSONObject value = new JSONObject(text);
            List<SelectedFile> files = new ArrayList<>();
            // getJSONArray, getString and getLong throw on any missing field, and the catch below
            // turns that into null.
            JSONArray list = value.getJSONArray("files");
            for (int index = 0; index < list.length(); index++) {
                JSONObject file = list.getJSONObject(index);
                files.add(new SelectedFile(Uri.parse(file.getString("uri")), file.getString("name"), file.getLong("size"), file.getString("mime")));
            }
            JSONObject room = value.getJSONObject("room");
            JSONObject snapshot = value.getJSONObject("snapshot");
            // The constructor takes the id from roomId, so the parsed record's id matches the key
            // it was stored under.
            return new SessionRecord(
                    value.getLong("createdAt"),
                    files,
                    value.getLong("totalBytes"),
                    value.getJSONObject("rtcConfig"),
                    new RoomApi.Room(room.getString("roomId"), room.getString("senderTicket"), room.getString("receiverTicket"),
                            room.optString("shareCode"), room.getLong("expiresAt")),
                    Base64.getDecoder().decode(value.getString("secret")),
                    value.getString("shareLink"),
                    new TransferSnapshot(TransferSnapshot.Phase.valueOf(snapshot.getString("phase")), snapshot.getString("title"),
                            snapshot.getString("detail"), snapshot.getString("shareLink"), snapshot.getLong("transferredBytes"),
                            snapshot.getLong("totalBytes"), snapshot.getInt("progressPermille"), snapshot.getString("sessionId"),
                            snapshot.getLong("expiresAt")));
        } catch (Exception error) {
            // This also covers Phase.valueOf rejecting an unknown phase name; list skips such
            // values and get reports them as absent.
            return null;
        }
    }
}
