/*
 * Looks up proposal investigators through a ProPerClient built from the constructor's properties.
 * Both queries ask the client for the investigators document of a mission and proposal number,
 * then walk the root element's children. getInvestigators collects their id attributes, and
 * getPiLastName takes the lastName of a child flagged isPI="Y". Client or XML errors are logged
 * and give an empty set or null rather than an exception.
 */
package edu.belsavel.apt;

import edu.belsavel.interfaces.proper.ProPerClient;
import edu.belsavel.utilities.StringUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class ProperServerImpl extends AptServlet implements ProperServer {

	final protected static Logger logger = Logger.getLogger(ProperServerImpl.class.getName());

	private final ProPerClient fProPerClient;

	public ProperServerImpl(Properties iProps) {
		logger.fine("Starting Proper Server");
		fProPerClient = new ProPerClient(iProps);
	}

	@Override
	public Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalID) {
		logger.info(String.format("Get investigators for %s %d", iMission, iProposalID));
		// The HashSet drops duplicate ids. It is returned even when the lookup fails, empty or
		// partly filled.
		Set<String> lInvestigators = new HashSet<String>();
		try {

			Document lDocument = fProPerClient.getInvestigators(iMission.name(), iProposalID);
			for (Element lInvestigator : lDocument.getRootElement().getChildren()) {
				String lID  = lInvestigator.getAttributeValue("id");				
				// Children with no id, or an empty one, are left out.
				if (!StringUtils.isNullOrEmpty(lID)) {
					lInvestigators.add(lID);
				}
			}

		} catch(IOException | JDOMException e) { 
			logger.log(Level.SEVERE, "Error obtaining investigators", e);
		}
		logger.info("Found: " + lInvestigators);
		return lInvestigators;
	}

	@Override
	@Deprecated
	public Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalID, String iProposalType) {
		// The proposal type is ignored.
		return getInvestigators(iMission, iProposalID);
	}

	@Override
	public String getPiLastName(APTServers.Mission iMission, Integer iProposalNumber) {            
		logger.info(String.format("Get PI last name for %s %d", iMission, iProposalNumber));
		String lastName=null;
		try {   

			Document lDocument = fProPerClient.getInvestigators(iMission.name(), iProposalNumber);
			for (Element lInvestigator : lDocument.getRootElement().getChildren()) {
				// If several children are flagged as PI, the last one in document order wins. If
				// none is flagged, the result stays null.
				if ("Y".equals(lInvestigator.getAttributeValue("isPI"))) {
					lastName = lInvestigator.getAttributeValue("lastName");
				}
			}

		} catch(IOException | JDOMException e) { 
			logger.log(Level.SEVERE, "Error looking up PI Last Name: " + e);
		}
		logger.info("Found: " + lastName);
		return lastName;
	}

	@Override
	public String asString() {
		return "Proper Server";
	}

	public static void main(String[] iArgs) {
		ProperServer server = new ProperServerImpl(null);
		server.getInvestigators(APTServers.Mission.HST, 12065);
		server.getInvestigators(APTServers.Mission.JWST, 1055);
	}

}
