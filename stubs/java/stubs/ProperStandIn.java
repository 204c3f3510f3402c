/*
 * Stand-in for the ProPer people directory: an HTTP server on localhost answering ProPerClient's
 * requests from stubs/data/proper.xml (people, institutions and the investigators of a few
 * proposals). Each answer is computed from the request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public final class ProperStandIn {

    public static final int PORT = 8091;

    private static HttpServer sServer;

    private ProperStandIn() {
    }

    public static void start() throws Exception {
        Element lDirectory = new SAXBuilder().build(Path.of("stubs", "data", "proper.xml").toFile()).getRootElement();
        sServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        sServer.createContext("/proper/people", iExchange -> {
            Map<String, String> lQuery = StandIns.query(iExchange);
            List<String> lRoles = Arrays.asList(lQuery.getOrDefault("roles", "").split(","));
            answer(iExchange, "people", lDirectory, "person", iPerson -> lQuery.containsKey("lastName")
                    ? iPerson.getAttributeValue("lastName").equalsIgnoreCase(lQuery.get("lastName"))
                    : iPerson.getAttributeValue("id").equals(lQuery.get("id"))
                    && (!lQuery.containsKey("roles") || Arrays.stream(iPerson.getAttributeValue("roles").split(",")).anyMatch(lRoles::contains)));
        });
        sServer.createContext("/proper/institutions", iExchange -> {
            List<String> lIds = Arrays.asList(StandIns.query(iExchange).get("ids").split(","));
            answer(iExchange, "institutions", lDirectory, "institution", iInstitution -> lIds.contains(iInstitution.getAttributeValue("id")));
        });
        sServer.createContext("/proper/investigators", iExchange -> {
            Map<String, String> lQuery = StandIns.query(iExchange);
            Element lInvestigators = new Element("investigators");
            for (Element lProposal : lDirectory.getChildren("proposal")) {
                if (lProposal.getAttributeValue("mission").equals(lQuery.get("mission")) && lProposal.getAttributeValue("id").equals(lQuery.get("proposal"))) {
                    for (Element lInvestigator : lProposal.getChildren("investigator")) {
                        Element lPerson = lDirectory.getChildren("person").stream()
                                .filter(iPerson -> iPerson.getAttributeValue("id").equals(lInvestigator.getAttributeValue("id"))).findFirst().orElseThrow();
                        lInvestigators.addContent(lInvestigator.clone().setAttribute("lastName", lPerson.getAttributeValue("lastName")));
                    }
                }
            }
            send(iExchange, lInvestigators);
        });
        sServer.start();
    }

    public static void stop() {
        if (sServer != null) {
            sServer.stop(0);
        }
    }

    private static void answer(HttpExchange iExchange, String iRoot, Element iDirectory, String iKind, Predicate<Element> iMatch) throws IOException {
        Element lRoot = new Element(iRoot);
        iDirectory.getChildren(iKind).stream().filter(iMatch).forEach(iElement -> lRoot.addContent(iElement.clone()));
        send(iExchange, lRoot);
    }

    private static void send(HttpExchange iExchange, Element iRoot) throws IOException {
        StandIns.send(iExchange, 200, "application/xml", new XMLOutputter().outputString(new Document(iRoot)));
    }
}
