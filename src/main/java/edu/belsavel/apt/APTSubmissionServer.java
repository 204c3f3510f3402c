package edu.belsavel.apt;

import java.io.Serializable;

/**
 * Generic (HST, JWST, Test) database submission server.
 */
public interface APTSubmissionServer extends Server {

  /**
   * Use this method to figure out how many files will be submitted.
   * 
   * @param iProposalID    The proposal ID that the caller wishes to submit for.
   * @param iProposalParts An array containing information about each part of the proposal that 
   *                       is to be submitted.
   * @return               An array with one element for each file that will be submitted.
   */
  int[] getSubmissionCounters(String iProposalID, int[] iProposalParts) throws SubmissionException;

  /**
   * Submit 1 or more files for a proposal.
   *
   * @param iProposalID Proposal ID the files belong to
   * @param iFilenames Short file names
   * @param iFileContents Contents of each file
   * @return Submission receipt
   *
   */
  SubmissionReceipt submitAndVerifyFiles(String iProposalID, String[] iFilenames, byte[][] iFileContents) throws SubmissionException;

  /**
   * Serializable so the receipt can be returned to the client inside a response.
   */
  public static class SubmissionReceipt implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private and final. Receipts are built only inside this package and hold nothing but
     * the number.
     */
    final String receiptNumber;

    SubmissionReceipt(String iReceiptNumber) {
      receiptNumber = iReceiptNumber;
    }

    @Override
    public String toString() {
      // For example, the receipt number "123" prints as "# 123".
      return String.format("# %s", receiptNumber);
    }
  }
}
