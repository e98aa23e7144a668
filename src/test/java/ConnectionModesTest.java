/*
 * Checks the other ways the program reaches the database: a net service name looked up in
 * tnsnames.ora, an unknown service retried as a SID, credentials from a wallet directory, TLS with
 * a truststore and an optional server name check, and the TLS settings it rejects. Once per class,
 * keytool makes the key pairs and stores in the shared stores directory, and a plain and a TLS H2
 * server start on one database. Each test writes its Database section into its own directory and
 * runs the program through Harness, with the prompt answers as typed input.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ways to reach the database besides host, port, service, user name and password. */
class ConnectionModesTest {

    /**
     * Subject of the server key pair made at startup; the TLS test passes it, quoted, as SSL_DN so
     * that the name check accepts the server.
     */
    static final String SERVER_DN = "CN=standin-server, O=Tests";

    @TempDir
    static Path databases;
    @TempDir
    static Path stores;
    static Server server;
    static Server tlsServer;

    @TempDir
    Path dir;

    /** A server key pair, a PKCS12 truststore that trusts it, and one that does not. */
    @BeforeAll
    static void startDatabases() throws Exception {
        // These run in stores: server.p12 gets the server key pair, whose certificate is exported
        // and imported as the only entry of trust.p12.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", SERVER_DN, "-validity", "2",
                "-keystore", "server.p12", "-storepass", "serverpw");
        keytool("-exportcert", "-alias", "server", "-file", "server.cer", "-keystore", "server.p12",
                "-storepass", "serverpw");
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-keystore", "trust.p12",
                "-storepass", "trustpw");
        // other.p12 holds only an unrelated key pair, so as a truststore it cannot validate the
        // server certificate.
        keytool("-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-validity", "2",
                "-keystore", "other.p12", "-storepass", "otherpw");

        String serverStore = stores.resolve("server.p12").toString();
        // These properties and the default context below act in this JVM, which hosts the TLS
        // server; the program runs in a child JVM started with only the class path, so it does not
        // get them.
        System.setProperty("javax.net.ssl.keyStore", serverStore);
        System.setProperty("javax.net.ssl.keyStorePassword", "serverpw");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(serverStore)) {
            keyStore.load(in, "serverpw".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "serverpw".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        SSLContext.setDefault(context);

        // Both servers serve the same database directory, so service db works over TCP and over
        // TLS; port 0 lets each pick a free port, read back with getPort.
        Harness.createDatabase(databases, "db", Harness.DATA);
        server = Harness.startServer(databases, false);
        tlsServer = Harness.startServer(databases, true);
    }

    @AfterAll
    static void stopDatabases() {
        server.stop();
        tlsServer.stop();
    }

    static void keytool(String... args) throws Exception {
        // The running JDK's keytool, with PKCS12 forced for every store and run in stores so
        // relative file names land there; a nonzero exit fails the setup.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-storetype", "PKCS12"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(stores.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    private Harness.Run discover(String database, String input, String... more) throws Exception {
        Harness.writeFiles(dir, Harness.DISCOVERY, database, "");
        return Harness.discover(dir, input, more);
    }

    private static void assertDiscovered(Harness.Run run) throws Exception {
        assertEquals(0, run.exitCode(), run.output());
        // HR.EMPLOYEES has three rows, so this row with count 3 shows the run connected and read
        // the data.
        assertTrue(run.file("out_discover.csv").contains("\"HR.EMPLOYEES.SSN\",3,"), run.output());
    }

    private Path wallet(String... lines) throws Exception {
        Path wallet = Files.createDirectories(dir.resolve("wallet"));
        Files.writeString(wallet.resolve("wallet.properties"), String.join("\n", lines));
        return wallet;
    }

    /**
     * The truststore path is absolute because a relative one is rejected, as sslSettingsAreChecked
     * shows; the SSL_DN line is written only when dn is given.
     */
    private static String tls(String store, String dn) {
        return "SSL_ENABLED = TRUE\nSSL_TRUSTSTORE = " + stores.resolve(store) + "\n"
                + (dn == null ? "" : "SSL_DN = " + dn + "\n");
    }

    @Test
    void netServiceNameIsLookedUpInTnsnames() throws Exception {
        // The comment line, a two-alias entry and a lower-case lookup check that the driver drops
        // comments and matches either alias regardless of case.
        Files.writeString(dir.resolve("tnsnames.ora"), "# the test's database\nDISCOVER_DB, OTHER.WORLD =\n"
                + "  (DESCRIPTION =\n    (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = "
                + server.getPort() + ")))\n    (CONNECT_DATA = (SERVICE_NAME = db)))\n");
        String database = "TNS_ADMIN = " + dir + "\nNET_SERVICE_NAME = discover_db\n";
        assertDiscovered(discover(database, Harness.LOGIN));

        discover(database.replace("discover_db", "missing_db"), Harness.LOGIN)
                .assertFailed("Net service name missing_db is not in " + dir + "/tnsnames.ora");
    }

    @Test
    void unknownServiceIsRetriedAsSid() throws Exception {
        // No database is named nodb, so the first attempt fails with the unknown-service code; the
        // program retries nodb as a SID, which fails too, and exits with that code printed before
        // its message.
        discover(Harness.database(server, "nodb"), Harness.LOGIN)
                .assertFailed("Connection Failed - Retrying regarding \"nodb\" as SID.")
                .assertFailed("12514Connection Failed - Check Log - Exiting");
    }

    @Test
    void walletGivesTheCredentials() throws Exception {
        Path wallet = wallet("user=" + Harness.USER, "password=" + Harness.PASSWORD);
        Harness.Run run = discover(Harness.database(server, "db") + "WALLET_LOCATION = " + wallet + "\n", "");
        assertDiscovered(run);
        // Nothing is typed, so the absence of any Enter prompt shows the user and password came
        // from the wallet.
        assertFalse(run.output().contains("Enter"), run.output());
    }

    @Test
    void tcpsChecksTheTruststorePasswordAndTheServer() throws Exception {
        String database = Harness.database(tlsServer, "db");
        // Three wrong truststore passwords use up the retries; the prompt text is matched exactly,
        // including the space before the line break.
        discover(database + tls("trust.p12", null), Harness.LOGIN + "wrong\nwrong\nwrong\n")
                .assertFailed("Enter TrustStore password: Invalid password \nRe-Enter TrustStore password: ")
                .assertFailed("Exceeded Maximum Retries");

        // A wrong password then the right one is accepted, and the quoted DN equals the server's
        // subject, so the name check passes.
        assertDiscovered(discover(database + tls("trust.p12", "\"" + SERVER_DN + "\""),
                Harness.LOGIN + "wrong\ntrustpw\n"));

        discover(database + tls("other.p12", null), Harness.LOGIN + "otherpw\n")
                .assertFailed("unable to find valid certification path");
        // The right truststore with another DN: the certificate is trusted, then rejected on its
        // subject.
        discover(database + tls("trust.p12", "CN=someone-else"), Harness.LOGIN + "trustpw\n")
                .assertFailed("does not match CN=someone-else");
    }

    @Test
    void walletFallsBackFromTcpsToTcp() throws Exception {
        // The driver resolves store against the wallet directory, hence the copy of trust.p12 next
        // to wallet.properties.
        Path wallet = wallet("user=" + Harness.USER, "password=" + Harness.PASSWORD, "store=trust.p12",
                "store_password=trustpw");
        Files.copy(stores.resolve("trust.p12"), wallet.resolve("trust.p12"));
        // SSL_ENABLED points TCPS at the plain server, so it fails; the extra argument 1 is the
        // log level that lets the fallback be logged.
        Harness.Run run = discover(Harness.database(server, "db") + "WALLET_LOCATION = " + wallet
                + "\nSSL_ENABLED = TRUE\n", "", "1");
        assertDiscovered(run);
        String log = run.file("discoverer.log");
        // No "Cannot set up TLS" means the TLS context from the wallet store was built and only
        // the TCPS connection failed.
        assertTrue(log.contains("TCPS and wallet did not work") && !log.contains("Cannot set up TLS"), log);
    }

    @Test
    void sslSettingsAreChecked() throws Exception {
        String database = Harness.database(tlsServer, "db");
        // Each run adds one bad setting to the Database section and expects that setting's
        // message, with nothing typed.
        discover(database + "SSL_ENABLED = maybe\n", "")
                .assertFailed("SSL_ENABLED does not contain a valid boolean (TRUE or FALSE) value.");
        discover(database + "SSL_ENABLED = TRUE\nSSL_TRUSTSTORE = trust.p12\n", "")
                .assertFailed("SSL_TRUSTSTORE trust.p12 is invalid or not an absolute path.");
        discover(database + tls("trust.p12", null) + "SSL_TRUSTSTORE_TYPE = PEM\n", "")
                .assertFailed("SSL_TRUSTSTORE_TYPE PEM is not supported.");
        discover(database + tls("trust.p12", null) + "SSL_VERSION = 2.0\n", "")
                .assertFailed("The attribute/s SSL_VERSION from Database contains an invalid value.");
        discover(database + tls("trust.p12", null) + "SSL_CIPHER_SUITES = TLS_AES_128_GCM_SHA256, TLS_NOPE\n", "")
                .assertFailed("The attribute/s SSL_CIPHER_SUITES from Database contains an invalid value.");
    }
}
