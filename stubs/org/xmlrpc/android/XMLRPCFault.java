package org.xmlrpc.android;

/**
 * Stand-in for android-xmlrpc's XMLRPCFault (no registry here serves android-xmlrpc): an XML-RPC
 * fault, its fault string and fault code. MessageEncoder builds one for each outgoing Fault and
 * the project's BallyhooSerializer writes it as a methodResponse fault.
 */
public class XMLRPCFault extends Exception {
    private final String faultString;
    private final int faultCode;

    public XMLRPCFault(String faultString, int faultCode) {
        super(faultString);
        this.faultString = faultString;
        this.faultCode = faultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    public int getFaultCode() {
        return faultCode;
    }
}
