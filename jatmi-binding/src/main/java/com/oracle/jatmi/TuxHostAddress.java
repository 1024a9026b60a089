package com.oracle.jatmi;

/**
 * One workstation listener host of a network address, with the number of
 * times it was handed out.
 */
public class TuxHostAddress {

    private String address;
    /**
     * The port as written, so toString echoes the input text rather than the parsed number.
     */
    private String portText;
    private int port;
    private int useCount = 0;

    public TuxHostAddress(String address, String portText, int port) {
        this.address = address;
        this.portText = portText;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public int getUseCount() {
        return useCount;
    }

    public void increaseUseCount(int n) {
        useCount += n;
    }

    public String toString() {
        // A host containing a colon is put in brackets, so FE80:0:0:0:0:0:0:0 on port 80 prints as
        // //[FE80:0:0:0:0:0:0:0]:80.
        return "//" + (address.indexOf(':') == -1 ? address : "[" + address + "]") + ":" + portText;
    }
}
