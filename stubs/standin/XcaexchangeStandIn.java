/*
 * Stand-in for the XCA exchange SOAP service (see README): answers the school of a card number
 * from a data file of card number, school id and school name. Arguments: address, data file.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import utils.exchange.soap.Xcaexchange;

@WebService(endpointInterface = "utils.exchange.soap.Xcaexchange", targetNamespace = Xcaexchange.NAMESPACE,
        serviceName = "xcaexchange", portName = "XcaexchangePort")
public class XcaexchangeStandIn implements Xcaexchange {

    private final Map<String, List<String>> schools = new HashMap<>();

    @Override
    public List<String> doQuerySchoolid(String xcaSerial) {
        return schools.getOrDefault(xcaSerial, new ArrayList<>());
    }

    public static void main(String[] args) throws IOException {
        XcaexchangeStandIn service = new XcaexchangeStandIn();
        List<String> lines = Files.readAllLines(Paths.get(args[1]));
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",");
            service.schools.put(fields[0], Arrays.asList(fields[1], fields[2]));
        }
        Endpoint.publish(args[0], service);
    }
}
