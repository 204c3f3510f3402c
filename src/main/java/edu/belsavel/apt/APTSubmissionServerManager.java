package edu.belsavel.apt;

import jakarta.servlet.ServletException;

import java.util.List;

/**
 * For administrative methods on APTSubmissionServer which are not part of the
 * typical API used for submission by the APT client.
 *
 */
public interface APTSubmissionServerManager extends Server {

    /**
     * Reset all submission counters
     */
    void resetCounters();

    /**
     * Return the ftp upload directory
     *
     * @return the upload directory
     */
    String getUploadDirectory();

    /**
     * Return a list of completed submissions waiting to be processed. Each entry is the filename-stem of a submission-complete marker found in the upload directory.
     *
     * @return List of strings containing the names of the submissions to be processed.
     * @throws ServletException if the upload directory could not be read
     */
    List<String> findNewSubmissions(String iFtpUser) throws ServletException;

    /**
     * Returns a list of completed submissions waiting to be processed whose proposal number lies within a range. Each entry is the filename-stem of a submission-complete marker found in the upload directory.
     *
     * @return List of strings containing the pertinent filenames.
     * @param minProp minimum proposal number
     * @param maxProp maximum proposal number
     * @throws ServletException if the upload directory could not be read
     */
    List<String> findNewSubmissions(String iFtpUser, Integer minProp, Integer maxProp) throws ServletException;

    /**
     * Marks the particular submission as processed. We identify the submission by its filename-stem.
     *
     * @param iSubmission
     * @return True if the submission was successfully marked as complete.
     * @throws ServletException if the submission could not be marked
     */
    boolean markSubmissionComplete(String iSubmission, String iFtpUser) throws ServletException;
}
