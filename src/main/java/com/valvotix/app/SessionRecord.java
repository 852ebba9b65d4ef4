package com.valvotix.app;

import org.json.JSONObject;

import java.util.List;

/**
 * A kept session: what was offered, the room and link key that reach it, and its last state. The
 * id is the room id.
 */
public final class SessionRecord {
    public final String id;
    public final long createdAt;
    public final List<SelectedFile> files;
    public final long totalBytes;
    public final JSONObject rtcConfig;
    public final RoomApi.Room room;
    public final byte[] secret;
    public final String shareLink;
    public final long expiresAt;
    public final TransferSnapshot snapshot;

    public SessionRecord(long createdAt, List<SelectedFile> files, long totalBytes, JSONObject rtcConfig, RoomApi.Room room, byte[] secret, String shareLink, TransferSnapshot snapshot) {
        this.id = room.roomId();
        this.createdAt = createdAt;
        this.files = List.copyOf(files);
        this.totalBytes = totalBytes;
        this.rtcConfig = rtcConfig;
        this.room = room;
        this.secret = secret;
        this.shareLink = shareLink;
        this.expiresAt = room.expiresAt();
        this.snapshot = snapshot;
    }

    /** A failed session can be retried while its link has not expired. */
    public boolean canRetry(long now) {
        return snapshot.phase == TransferSnapshot.Phase.FAILED && now < expiresAt;
    }

    public String fileLabel() {
        return files.size() == 1 ? files.get(0).name : files.size() + " files";
    }
}
