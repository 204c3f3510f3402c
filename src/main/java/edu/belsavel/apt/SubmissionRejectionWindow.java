package edu.belsavel.apt;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.time.Instant;

/**
 * Submission rejection window.
 * <p>
 * Describes a time range during which submissions are rejected
 * with the configured message.
 *
 */
public record SubmissionRejectionWindow(
        boolean enabled,
        @Nullable Instant startTime,
        @Nullable Instant endTime,
        @Nullable String rejectionMessage) implements Serializable {

    /**
     * A disabled window that never rejects submissions.
     */
    public static final SubmissionRejectionWindow DISABLED = new SubmissionRejectionWindow(false);

    /**
     * Convenience constructor for a window without a time range or message.
     */
    public SubmissionRejectionWindow(boolean enabled) {
        // DISABLED is built with this constructor.
        this(enabled, null, null, null);
    }

    /**
     * Returns true if the rejection window is currently active.
     * The window is active if:
     * - enabled is true
     * - current time is between startTime and endTime (inclusive)
     */
    public boolean isActive() {
        if (!enabled) {
            return false;
        }
        // An enabled window with either bound missing is never active; there is no open-ended
        // range.
        if (startTime == null || endTime == null) {
            return false;
        }
        Instant now = Instant.now();
        // Both ends are inclusive, so a now equal to startTime or endTime rejects. If startTime is
        // after endTime, the window is never active.
        return !now.isBefore(startTime) && !now.isAfter(endTime);
    }

    @Nonnull
    @Override
    public String toString() {
        return String.format("SubmissionRejectionWindow{enabled=%s, startTime=%s, endTime=%s, message='%s'}",
                enabled, startTime, endTime, rejectionMessage);
    }
}
