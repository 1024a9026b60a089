package example;

import org.apache.tuscany.sca.host.embedded.SCADomain;

import standin.tuxedo.TuxedoDomain;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TypedString;

/**
 * Starts the Tuxedo domain stand-in with the service TOUPPER, then calls it
 * through the composite toupper.composite and prints the answer.
 */
public class ToUpperClient {

    // the port of the networkAddress in toupper.composite
    private static final int WSL_PORT = 18600;

    public static void main(String[] args) throws Exception {
        // The arguments are joined by single spaces, so no arguments gives an empty string.
        String text = String.join(" ", args);
        // The Tuxedo domain must be listening before the composite starts and until the call
        // returns, so its block encloses both.
        try (TuxedoDomain tuxedo = new TuxedoDomain(WSL_PORT)) {
            tuxedo.advertise("TOUPPER", request -> new Reply(new TypedString(request.toString().toUpperCase()), 0));
            SCADomain domain = SCADomain.newInstance("toupper.composite");
            try {
                Caller caller = domain.getService(Caller.class, "Caller");
                System.out.println(caller.call(text));
            } finally {
                // The SCA domain closes first, the reverse of the order of opening.
                domain.close();
            }
        }
    }
}
