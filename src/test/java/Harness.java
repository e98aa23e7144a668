import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Makes stand-in databases from stubs/db/catalog.sql, writes the files of a run, and runs
 * sensDataDisc in a child JVM as a user does.
 */
final class Harness {

    /**
     * The databases are created with these, and LOGIN types them at the prompts.
     */
    static final String USER = "scott";
    static final String PASSWORD = "tiger";
    /** The user name and password, as typed at the prompts. */
    static final String LOGIN = USER + "\n" + PASSWORD + "\n";

    /** Three tables in three schemas (HR, "Sales" and SALES), and an empty one. */
    static final String DATA =
            "CREATE SCHEMA HR;\n"
            + "CREATE TABLE HR.EMPLOYEES (ID INT, SSN VARCHAR(11), EMAIL VARCHAR(80), NOTE VARCHAR(100));\n"
            + "COMMENT ON COLUMN HR.EMPLOYEES.NOTE IS 'Diagnosis <b> & care';\n"
            + "INSERT INTO HR.EMPLOYEES VALUES (1, '1', 'a@x', NULL), (2, '2', 'b@x', NULL), (3, '3', 'c@x', NULL);\n"
            + "CREATE TABLE HR.EMPTY_TABLE (ID INT, SSN VARCHAR(11));\n"
            + "CREATE SCHEMA \"Sales\";\n"
            + "CREATE TABLE \"Sales\".CLIENTS (ID INT, TAX_ID VARCHAR(20), CONTACT_EMAIL VARCHAR(80));\n"
            + "COMMENT ON COLUMN \"Sales\".CLIENTS.TAX_ID IS 'Social security number';\n"
            + "INSERT INTO \"Sales\".CLIENTS VALUES (1, '1', 'c@x');\n"
            + "CREATE SCHEMA SALES;\n"
            + "CREATE TABLE SALES.LEADS (ID INT, EMAIL VARCHAR(80));\n"
            + "INSERT INTO SALES.LEADS VALUES (1, 'd@x'), (2, 'e@x');\n";

    /**
     * Tests edit this with replace on "ALL", "MINROWS = 0" and "EXCLUSION_LIST_FILE =", so each
     * must appear in it exactly once.
     */
    static final String DISCOVERY = "SENSITIVE_PATTERN_FILES = ids.ini, health.ini\n"
            + "SCHEMA_SCOPE = ALL\nMINROWS = 0\nEXCLUSION_LIST_FILE =\n";

    /**
     * One category for each risk level, and DiscoveryTest expects the report sections in this
     * order.
     */
    static final String CATEGORIES = "National IDs = High Risk\nHealth = Medium Risk\nContacts = Low Risk\n";

    private Harness() {
    }

    /** Creates database name in dir from the catalog and the given SQL, owned by USER. */
    static void createDatabase(Path dir, String name, String sql) throws Exception {
        Path script = Files.writeString(dir.resolve(name + ".sql"), sql);
        String url = "jdbc:h2:" + dir.toAbsolutePath().resolve(name);
        // The catalog goes in before the data. Its relative path needs the project root as the
        // working directory.
        RunScript.execute(url, USER, PASSWORD, "stubs/db/catalog.sql", UTF_8, false);
        RunScript.execute(url, USER, PASSWORD, script.toString(), UTF_8, false);
    }

    /** An H2 TCP server on a free port for the databases in dir, over TLS if asked. */
    static Server startServer(Path dir, boolean tls) throws Exception {
        // Port 0 takes a free port, and getPort gives the one chosen. -baseDir lets URLs name
        // databases by file name.
        List<String> args = new ArrayList<>(List.of("-tcpPort", "0", "-baseDir", dir.toString()));
        if (tls) {
            args.add("-tcpSSL");
        }
        return Server.createTcpServer(args.toArray(new String[0])).start();
    }

    /** Writes the configuration, its two pattern files and an exclusion list into dir. */
    static Path writeFiles(Path dir, String discovery, String database, String exclusions) throws Exception {
        // ^SSN$ matches only the column name SSN, EMAIL matches any name that holds it, and
        // DIAGNOSIS matches by comment alone.
        Files.writeString(dir.resolve("ids.ini"), "[SSN]\nCOL_NAME_PATTERN = ^SSN$\n"
                + "COL_COMMENT_PATTERN = SOCIAL SECURITY\nSENSITIVE_CATEGORY = National IDs\n"
                + "[EMAIL]\nCOL_NAME_PATTERN = EMAIL\nCOL_COMMENT_PATTERN =\nSENSITIVE_CATEGORY = Contacts\n");
        Files.writeString(dir.resolve("health.ini"), "[DIAGNOSIS]\nCOL_NAME_PATTERN =\n"
                + "COL_COMMENT_PATTERN = DIAGNOS\nSENSITIVE_CATEGORY = Health\n");
        // The file is written even when empty, so setting EXCLUSION_LIST_FILE needs no other file.
        Files.writeString(dir.resolve("exclusions.txt"), exclusions);
        // Returns the configuration path so that tests can edit the written file.
        return Files.writeString(dir.resolve("discover.config"), "[Discovery Parameters]\n" + discovery
                + "[Database]\n" + database + "[Sensitive Categories]\n" + CATEGORIES);
    }

    /** The Database section of host-style connections to a server. */
    static String database(Server server, String service) {
        return "DB_HOSTNAME = localhost\nDB_PORT = " + server.getPort() + "\nDB_SERVICE_NAME = " + service + "\n";
    }

    /** A finished run: its exit code and what it printed. */
    record Run(int exitCode, String output, Path dir) {

        String file(String name) throws Exception {
            return Files.readString(dir.resolve(name));
        }

        Run assertFailed(String message) {
            // A failure must exit with 1 and print the message. Returning this lets checks chain.
            assertTrue(exitCode == 1 && output.contains(message), output);
            return this;
        }
    }

    /** Runs sensDataDisc in dir with the arguments, and input typed on standard input. */
    static Run run(Path dir, String input, String... args) throws Exception {
        // The child uses the test JVM and its class path, which holds both the program and the
        // stubs.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", System.getProperty("java.class.path"), "sensDataDisc"));
        command.addAll(Arrays.asList(args));
        File output = dir.resolve("output.txt").toFile();
        // The child runs in dir, so the reports and the log land there, with errors in the same
        // output file.
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(output).start();
        // All input is written and closed up front, so a prompt past its end reads end of stream
        // instead of waiting.
        process.getOutputStream().write(input.getBytes(UTF_8));
        process.getOutputStream().close();
        // A run that hangs is killed after 60 seconds, and what it printed goes into the failure.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("sensDataDisc did not end: " + Files.readString(output.toPath()));
        }
        return new Run(process.exitValue(), Files.readString(output.toPath()), dir);
    }

    /** Runs sensDataDisc on dir's configuration with the report prefix "out" and the input typed. */
    static Run discover(Path dir, String input, String... more) throws Exception {
        // The prefix "out" names the reports out_discover.csv and out_discover.html.
        List<String> args = new ArrayList<>(List.of(dir.resolve("discover.config").toString(), "out"));
        args.addAll(Arrays.asList(more));
        return run(dir, input, args.toArray(new String[0]));
    }
}
