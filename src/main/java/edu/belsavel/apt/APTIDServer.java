/*
 * Contract for issuing, peeking at and resetting the next proposal ID; each call may throw
 * ServletException.
 */
package edu.belsavel.apt;

import jakarta.servlet.ServletException;

public interface APTIDServer extends Server {

  public String getNextProposalID(String iEmailAddress, String iIP) throws ServletException;

  public int getCurrentProposalID() throws ServletException ;

  public void setCurrentProposalID(Integer iNewNextID) throws ServletException;

}
