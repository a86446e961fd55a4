/*
 * Names each DN attribute that parseDN looks for by the attribute type it matches, compared
 * ignoring case.
 */
package utils;

/*
* DN attributes read by TCCertUtil.parseDN
 */
public enum CertificateDN {
    // The school's name on an XCA card
    VERIFICATION("CN");

    private final String attribute;

    CertificateDN(String attribute) {
        this.attribute = attribute;
    }

    public String getAttribute() {
        return attribute;
    }
}
