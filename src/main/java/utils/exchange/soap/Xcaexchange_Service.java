/*
 * JAX-WS client of the school lookup; the WSDL address is read from a system property at each
 * construction, and getXcaexchangePort yields the proxy.
 */
package utils.exchange.soap;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

/*
* Client of the XCA exchange service; the WSDL's address is the system property xcaexchange.wsdl
 */
public class Xcaexchange_Service extends Service {

    public Xcaexchange_Service() {
        super(wsdlLocation(), new QName(Xcaexchange.NAMESPACE, "xcaexchange"));
    }

    private static URL wsdlLocation() {
        try {
            // An unset or malformed property ends in MalformedURLException, rethrown unchecked
            // because the value feeds super(), where a checked exception can't be caught.
            return new URL(System.getProperty("xcaexchange.wsdl"));
        } catch (MalformedURLException e) {
            throw new WebServiceException(e);
        }
    }

    public Xcaexchange getXcaexchangePort() {
        // The port name has to match the WSDL's port, or getPort fails with WebServiceException.
        return getPort(new QName(Xcaexchange.NAMESPACE, "XcaexchangePort"), Xcaexchange.class);
    }
}
