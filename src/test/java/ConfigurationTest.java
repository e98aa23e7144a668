/*
 * Runs the program on configurations broken one way at a time and checks that each run exits with
 * 1 and prints its own message. Each case either edits the files Harness.writeFiles put in the
 * per-test directory or writes a new Discovery section, and types nothing on standard input.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Configuration errors end the run with exit 1 before any connection is made. */
class ConfigurationTest {

    /**
     * No server is started in this class for this port, so these runs show the expected messages
     * only if the program stops on the configuration error first.
     */
    static final String DATABASE = "DB_HOSTNAME = localhost\nDB_PORT = 1521\nDB_SERVICE_NAME = db\n";

    @TempDir
    Path dir;

    private Harness.Run discover(String discovery) throws Exception {
        Harness.writeFiles(dir, discovery, DATABASE, "");
        return Harness.discover(dir, "");
    }

    @Test
    void configurationErrorsEndTheRun() throws Exception {
        Path config = Harness.writeFiles(dir, Harness.DISCOVERY, DATABASE, "");
        // (?s) lets . cross newlines, so this drops the [Sensitive Categories] header and
        // everything after it; writeFiles writes that section last, so nothing else is lost.
        Files.writeString(config, Files.readString(config).replaceAll("(?s)\\[Sensitive Categories\\].*", ""));
        Harness.discover(dir, "")
                .assertFailed("Section/s [Sensitive Categories] is/are missing from the configuration file.");

        Files.writeString(config, Files.readString(config) + "[Sensitive Categories]\nHealth = Severe\n");
        Harness.discover(dir, "")
                .assertFailed("The risk level \"Severe\" for sensitive category \"Health\" is invalid.");

        discover(Harness.DISCOVERY.replace("MINROWS = 0", "MINROWS = many"))
                .assertFailed("The value of attribute MINROWS is invalid.");
        // The expected path comes from toRealPath, which resolves any symbolic links in the
        // temporary directory's path.
        discover(Harness.DISCOVERY.replace("health.ini", "missing.ini"))
                .assertFailed("INI File does not exist: " + dir.toRealPath().resolve("missing.ini"));

        Harness.writeFiles(dir, Harness.DISCOVERY, DATABASE, "");
        // Overwrites the health.ini that writeFiles just wrote, so both patterns of the DIAGNOSIS
        // section are empty.
        Files.writeString(dir.resolve("health.ini"), "[DIAGNOSIS]\nCOL_NAME_PATTERN =\nCOL_COMMENT_PATTERN =\n"
                + "SENSITIVE_CATEGORY = Health\n");
        Harness.discover(dir, "").assertFailed("Sensitive INI Error in pattern in @DIAGNOSISERROR: No regex found.");
    }

    @Test
    void wrongArgumentsPrintTheUsage() throws Exception {
        // One argument where two are needed; run is used directly, so no configuration path is
        // passed.
        Harness.Run run = Harness.run(dir, "", "only-one-argument");
        assertEquals(1, run.exitCode());
        assertTrue(run.output().startsWith("Invalid Arguments \nUSAGE: "), run.output());
    }
}
