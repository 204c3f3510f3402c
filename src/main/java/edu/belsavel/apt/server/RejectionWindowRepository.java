package edu.belsavel.apt.server;

/**
 * Persistent storage for the {@link edu.belsavel.apt.SubmissionRejectionWindow}.
 */
public interface RejectionWindowRepository {
}
