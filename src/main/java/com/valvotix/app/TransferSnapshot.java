/*
 * Holds one immutable view of a transfer: its phase, the texts shown to the user, the share link,
 * byte counts and progress in thousandths, plus the session id and expiry it belongs to. The
 * service builds a new value for each change instead of mutating one, and isActive divides the
 * phases into running and ended.
 */
package com.valvotix.app;

public final class TransferSnapshot {
    /**
     * The starting value, with no session, no link and zero bytes.
     */
    public static final TransferSnapshot IDLE = new TransferSnapshot(Phase.IDLE, "Ready", "Choose files to begin.", "", 0, 0, 0);

    public final Phase phase;
    public final String title;
    public final String detail;
    public final String shareLink;
    public final long transferredBytes;
    public final long totalBytes;
    public final int progressPermille;
    public final String sessionId;
    public final long expiresAt;

    public TransferSnapshot(
            Phase phase,
            String title,
            String detail,
            String shareLink,
            long transferredBytes,
            long totalBytes,
            int progressPermille
    ) {
        // The shorter form gives a blank session id and an expiry of 0, as used for IDLE and early
        // PREPARING values.
        this(phase, title, detail, shareLink, transferredBytes, totalBytes, progressPermille, "", 0);
    }

    public TransferSnapshot(
            Phase phase,
            String title,
            String detail,
            String shareLink,
            long transferredBytes,
            long totalBytes,
            int progressPermille,
            String sessionId,
            long expiresAt
    ) {
        this.phase = phase;
        this.title = title;
        this.detail = detail;
        this.shareLink = shareLink;
        this.transferredBytes = transferredBytes;
        this.totalBytes = totalBytes;
        this.progressPermille = progressPermille;
        // Null becomes blank, so callers can call isBlank on sessionId without a null check.
        this.sessionId = sessionId == null ? "" : sessionId;
        this.expiresAt = expiresAt;
    }

    public boolean isActive() {
        // Four phases count as running; IDLE and the four end phases COMPLETE, FAILED, CANCELLED
        // and EXPIRED do not.
        return phase == Phase.PREPARING
                || phase == Phase.WAITING
                || phase == Phase.CONNECTING
                || phase == Phase.SENDING;
    }

    public enum Phase {
        IDLE,
        PREPARING,
        WAITING,
        CONNECTING,
        SENDING,
        COMPLETE,
        FAILED,
        CANCELLED,
        EXPIRED
    }
}
