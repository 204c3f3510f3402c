/*
 * Parses an HST proposal submitted as XML bytes into a JDOM document and reads the fields that the
 * SubmissionNotifier base class asks for: the Phase1ID attribute, the principal investigator's
 * last name, the title, the submission counter and the recipient list. The parser has external
 * general and parameter entities turned off, and any entity it still tries to resolve is read from
 * an in-memory reader rather than fetched. Recipients are the investigators whose unique IDs
 * getEmailForPersonId maps to an email.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.SubmissionNotifier;
import edu.belsavel.utilities.XmlPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public class HstSubmissionNotifier extends SubmissionNotifier
{
  public HstSubmissionNotifier(String iEmailFromAddress, boolean iTest)
  {
    super(iEmailFromAddress, "HST", iTest);
  }

  @Override
  protected Document getDocument(byte[] iProposal) throws JDOMException, IOException
  {
    ByteArrayInputStream lStream = new ByteArrayInputStream(iProposal);
    SAXBuilder lBuilder = new SAXBuilder();
    lBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    lBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    lBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    return lBuilder.build(lStream);
  }

  @Override
  protected String getPhase1ID(Element iProposal)
  {
    return XmlPath.get(iProposal, "@Phase1ID");
  }

  @Override
  protected String getPILastName(Element iProposal)
  {
    return XmlPath.get(iProposal, "ProposalInformation", "PrincipalInvestigator", "@LastName");
  }

  @Override
  protected String getTitle(Element iProposal)
  {
    return XmlPath.get(iProposal, "ProposalInformation", "Title");
  }

  @Override
  protected String getSubmissionNumber(Element iProposal, boolean iTest)
  {
    // The first ToolDataItem whose Key matches, compared case-sensitively, supplies the counter,
    // which is read from its SubmissionData child in test mode too.
    String lSubmissionDataKey = iTest ? "TestSubmissionData" : "SubmissionData";
    for (Element lElement : XmlPath.getAll(iProposal, "ToolData", "ToolDataItem")) {
      if (lElement.getAttributeValue("Key").equals(lSubmissionDataKey)) {
        return XmlPath.get(lElement, "SubmissionData", "@SubmissionCounter");
      }
    }
    // When no item matches, the result is an empty string.
    return "";
  }

  @Override
  protected String getEmailList(Element iProposal)
  {
    List<String> lMailList = new ArrayList<>();
    // The principal investigator comes first, then co-investigators in document order; anyone
    // without an email is left out, and entries are joined by commas with no spaces.
    String lUniqueID = XmlPath.get(iProposal, "ProposalInformation", "PrincipalInvestigator", "@UniqueID");
    Optional<String> lAddress = getEmailForPersonId(lUniqueID);
    lAddress.ifPresent(lMailList::add);

    for (Element lCoI : XmlPath.getAll(iProposal, "ProposalInformation", "CoInvestigator")) {
      lUniqueID = XmlPath.get(lCoI, "@UniqueID");
      lAddress = getEmailForPersonId(lUniqueID);
      lAddress.ifPresent(lMailList::add);
    }
    return String.join(",", lMailList);
  }

}
