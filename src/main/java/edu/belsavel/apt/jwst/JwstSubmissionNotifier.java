/*
 * Supplies the JWST-specific hooks for SubmissionNotifier. It parses the proposal XML out of an
 * APTX package and reads the proposal ID, PI last name, title, submission counter and investigator
 * email list from that XML, and it provides the receipt reminder text. All XML lookups go through
 * XmlPath, using paths under ProposalInformation and ToolData.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.SubmissionNotifier;
import edu.belsavel.utilities.StringUtils;
import edu.belsavel.utilities.XmlPath;
import edu.belsavel.utilities.aptfile.jwst.JwstAptxFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class JwstSubmissionNotifier extends SubmissionNotifier {

  /**
   * "JWST" is passed to the base class along with the sender address and the test flag.
   */
  public JwstSubmissionNotifier(String iEmailFromAddress, boolean iTest) {
    super(iEmailFromAddress, "JWST", iTest);
  }

  @Override
  protected Document getDocument(byte[] iProposal) throws JDOMException, IOException {
    JwstAptxFile lFile = new JwstAptxFile(iProposal);
    SAXBuilder builder = new SAXBuilder();
    // External general entities, external parameter entities and external DTD loading are all
    // turned off, so building the document never fetches outside resources.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    InputStream lProposalStream = lFile.getProposalFile();
    // Returns null instead of throwing when the package has no proposal file.
    return lProposalStream == null ? null : builder.build(lProposalStream);
  }

  @Override
  protected String getPhase1ID(Element iProposal) {
    // Phase1ID is preferred, and ProposalID is used only when Phase1ID is null or empty.
    String proposalID = XmlPath.get(iProposal, "ProposalInformation", "Phase1ID");
    if (StringUtils.isNullOrEmpty(proposalID)) {
      proposalID = XmlPath.get(iProposal, "ProposalInformation", "ProposalID");
    }
    return proposalID;
  }

  @Override
  protected String getPILastName(Element iProposal) {
    return XmlPath.get(iProposal, "ProposalInformation", "PrincipalInvestigator", "InvestigatorAddress", "LastName");
  }

  @Override
  protected String getTitle(Element iProposal) {
    return XmlPath.get(iProposal, "ProposalInformation", "Title");
  }

  @Override
  protected String getSubmissionNumber(Element iProposal, boolean iTest) {
    List<Element> lToolData = XmlPath.getAll(iProposal, "ToolData", "ToolData");
    if (lToolData != null) {
      // Test submissions read the TestSubmissionData entry and others read SubmissionData, so each
      // mode has its own counter.
      String lSubmissionDataKey = iTest ? "TestSubmissionData" : "SubmissionData";
      for (Element lElement : lToolData) {
        if (lElement.getAttributeValue("Name").equals(lSubmissionDataKey)) {
          // The first ToolData entry whose Name matches wins, and its SubmissionCounter is
          // returned as text.
          return String.valueOf(XmlPath.getInt(lElement, "@Name=SubmissionCounter"));
        }
      }
    }

    // An empty string means there was no ToolData or no entry with the matching name.
    return "";
  }

  @Override
  protected String getEmailList(Element iProposal) {
    List<String> lMailList = new ArrayList<>();
    // The PI comes first, then each co-investigator in document order, and anyone without an email
    // is skipped. For example, a PI with email a, a CoI with none and a CoI with email b give
    // "a,b".
    String lUniqueID = XmlPath.get(iProposal, "ProposalInformation", "PrincipalInvestigator", "InvestigatorAddress", "UniqueID");

    getEmailForPersonId(lUniqueID).ifPresent(lMailList::add);

    // adding all CoIs
    for (Element lCoI : XmlPath.getAll(iProposal, "ProposalInformation", "CoInvestigator")) {
      lUniqueID = XmlPath.get(lCoI, "InvestigatorAddress", "UniqueID");
      getEmailForPersonId(lUniqueID).ifPresent(lMailList::add);
    }

    return String.join(",", lMailList);
  }

  @Override
  public String getReceiptNotificationText() {
    return """
           If your proposal, requests:
           ·       a custom time allocation,
           ·       time in future cycles, or
           ·       partner observatory time via the JWST Joint Proposals program,
           then you MUST fill out the corresponding field(s) on the APT Proposal Information form.
           If necessary, please resubmit your proposal with a corrected cover sheet.""";
  }
}
