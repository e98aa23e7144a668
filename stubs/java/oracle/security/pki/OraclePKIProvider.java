/*
 * Stand-in for the database maker's PKI security provider, whose jar cannot be had here.
 * A plain provider with no services: the program only installs it. The stand-in driver reads
 * the stores itself with the JDK's own providers.
 */
package oracle.security.pki;

import java.security.Provider;

public class OraclePKIProvider extends Provider {

    public OraclePKIProvider() {
        // Registers no services, unlike the real provider, which supplies wallet keystore types.
        super("OraclePKI", "1.0", "Stand-in PKI provider");
    }
}
