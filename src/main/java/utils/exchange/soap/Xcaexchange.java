/*
 * JAX-WS interface of the school lookup by card number; Xcaexchange_Service hands out a proxy of
 * it.
 */
package utils.exchange.soap;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

/*
* The XCA exchange SOAP service: the school of an XCA card
 */
@WebService(name = "xcaexchange", targetNamespace = Xcaexchange.NAMESPACE)
public interface Xcaexchange {

    /**
     * Used by the annotation and by the service's QNames, so both name the same XML namespace.
     */
    String NAMESPACE = "http://soap.exchange.utils/";

    /**
     * [school id, school name] of the card number, empty when the card is unknown.
     */
    List<String> doQuerySchoolid(@WebParam(name = "xcaSerial") String xcaSerial);
}
