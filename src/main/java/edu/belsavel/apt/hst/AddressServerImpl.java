package edu.belsavel.apt.hst;

import edu.belsavel.apt.AptServlet;
import edu.belsavel.interfaces.proper.ProPerClient;
import edu.belsavel.utilities.XmlPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Address service implemented with the ProPer client. People and institutions
 * are queried through ProPer, and the results are formatted as address arrays.
 */
public class AddressServerImpl extends AptServlet implements AddressServer
{
  private static final Logger logger = Logger.getLogger(AddressServer.class.getName());
  private final ProPerClient fProPerClient;

  public AddressServerImpl(Properties iProps)
  {
    writeLogEntry("Starting Address Server: " + iProps);
    fProPerClient = new ProPerClient(iProps);
  }

  private void simulateHang(String iLastName)
  {
    if ("!HANG!".equals(iLastName)) {
      try {
        Thread.sleep(70000);
      } catch (InterruptedException ex) {
        Logger.getLogger(AddressServerImpl.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

  /**
   * Looks up all addresses for people matching the given name.
   *
   * @param iName
   *          The name to match.
   * @return The addresses of the matching people.
   */
  @Override
  public ArrayList<String[]> lookupAddress(String iName)
  {
    writeLogEntry(">>>>> Addresses requested for: " + iName);
    ArrayList<String[]> lAddresses = new ArrayList<>();
    try {
      simulateHang(iName);
      Document lDoc = fProPerClient.findPeople(iName);
      List<Element> persons = XmlPath.getAll(lDoc.getRootElement(), "person");

      if (persons != null) {
        for (Element person : persons) {
          lAddresses.add(makeAddressForPerson(person));
        }
        populateCountryStateEsa(lAddresses);
      }
    } catch (IOException ex) {
      Logger.getLogger(AddressServerImpl.class.getName()).log(Level.SEVERE, null, ex);
    } catch (JDOMException e) {
      e.printStackTrace();
    }
    writeLogEntry("<<<<< Found: " + lAddresses.size());
    return lAddresses;
  }

  /**
   * Looks up the address for a particular person.
   *
   * @param iAddress
   *          The person. This needs a last name and either an email, or a
   *          first name and an institution, to match.
   * @return The data for the matching address, or null.
   */
  @Override
  public String[] lookupUniqueAddress(String[] iAddress)
  {
    writeLogEntry(">>>>> Address requested for: " + Arrays.deepToString(iAddress));

    if (iAddress == null || iAddress[0] == null) {
      writeLogEntry(">>>>> Found No Address");
      return null;
    }

    List<String[]> lAddresses = lookupAddress(iAddress[0]);

    for (String lAddress[] : lAddresses) {
      if (lAddress[0].equalsIgnoreCase(iAddress[0]) && lAddress[7].equalsIgnoreCase(iAddress[7])) {
        writeLogEntry("<<<<< Found: " + Arrays.deepToString(lAddress));
        return lAddress;
      }
      if (lAddress[0].equalsIgnoreCase(iAddress[0]) && lAddress[1].equalsIgnoreCase(iAddress[1]) && lAddress[3].equalsIgnoreCase(iAddress[3])) {
        writeLogEntry("<<<<< Found: " + Arrays.deepToString(lAddress));
        return lAddress;
      }
    }

    writeLogEntry(">>>>> Found No Address");
    return null;
  }

  /**
   * Lookup address given a person unique ID.
   */
  @Override
  public synchronized String[] lookupUniqueAddress(String iUniqueID)
  {
    writeLogEntry(">>>>> Address requested for: " + iUniqueID);
    String[] lAddress = null;

    try {
      Document lDoc = fProPerClient.getPeople(iUniqueID);
      Element person = XmlPath.getElement(lDoc.getRootElement(), "person");

      if (person != null) {
        lAddress = makeAddressForPerson(person);

        List<String[]> lAddresses = new ArrayList<>();
        lAddresses.add(lAddress);
        populateCountryStateEsa(lAddresses);
        writeLogEntry("<<<<< Found: " + Arrays.toString(lAddress));
      } else {
        writeLogEntry("<<<<< No match found for: " + iUniqueID);
      }
    } catch (JDOMException | IOException e) {
      e.printStackTrace();
    }
    return lAddress;
  }


  private String[] makeAddressForPerson(Element person)
  {
    String[] lAddress = new String[15];
    lAddress[0] = XmlPath.get(person, "@lastName");          // last name
    lAddress[1] = XmlPath.get(person, "@firstName");         // first name
    lAddress[2] = XmlPath.get(person, "@middleName");        // middle name
    lAddress[3] = XmlPath.get(person, "@institution");       // institution name
    lAddress[4] = XmlPath.get(person, "@honorific");         // honorific
    lAddress[5] = XmlPath.get(person, "@suffix");            // suffix
    lAddress[6] = XmlPath.get(person, "@phone");             // phone
    lAddress[7] = XmlPath.get(person, "@email");             // email
    lAddress[8] = "";                                        // esa
    lAddress[9] = XmlPath.get(person, "@id");                // person ID
    lAddress[10] = "";                                       // country
    lAddress[11] = "";                                       // stateProvince
    lAddress[12] = XmlPath.get(person, "@institutionId");    // institution ID
    lAddress[13] = XmlPath.get(person, "@retired");          // retired
    lAddress[14] = XmlPath.get(person, "");                  // csa
    return lAddress;
  }

  /**
   * Fills the esa, country, state/province and csa fields of the addresses,
   * using a single institution query for all of them.
   *
   * @param iAddresses
   *          List of addresses to fill.
   */
  private void populateCountryStateEsa(List<String[]> iAddresses)
  {
    try {
      StringBuilder lBuilder = new StringBuilder();

      for (String iAddress[] : iAddresses) {
        lBuilder.append(iAddress[12]).append(',');
      }

      Document lDoc = fProPerClient.getInstitutions(lBuilder.toString());

      Map<String, Element> institutionMap = new HashMap<>();
      for (Element institution : XmlPath.getAll(lDoc.getRootElement(), "institution")) {
        institutionMap.put(XmlPath.get(institution, "@id"), institution);
      }

      for (String iAddress[] : iAddresses) {
        Element institution = institutionMap.get(iAddress[12]);
        if (institution != null) {
          iAddress[8] = "esa".equalsIgnoreCase(XmlPath.get(institution, "@fundingAgency")) ? "Y" : "N";
          iAddress[10] = XmlPath.get(institution, "@country");
          iAddress[11] = XmlPath.get(institution, "@stateProvince");
          iAddress[14] = "csa".equalsIgnoreCase(XmlPath.get(institution, "@fundingAgency")) ? "Y" : "N";
        }
      }
    } catch (IOException | JDOMException e) {
      e.printStackTrace();
    }
  }

  @Override
  @Deprecated
  public String lookupPCAddress(Integer iProposalID)
      throws IOException
  {
    return null;
  }


  private void writeLogEntry(String iLogEntry)
  {
    logger.log(Level.INFO, iLogEntry);
  }

  @Override
  public String asString()
  {
    return toString();
  }

  @Override
  public String toString()
  {
    return "Address Server: Proper[" + fProPerClient + "]";
  }
}
