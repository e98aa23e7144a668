/*
 * Runs the full discovery against one H2 database built from Harness.DATA and checks the CSV
 * report, the HTML report and the log. The server starts once for the class; each test writes its
 * configuration into a fresh directory, varying only the Discovery section, the exclusion list or
 * the extra arguments, and types the fixed login. discovered reduces the CSV to a sorted set of
 * qualified column names so that tests can compare whole results.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscoveryTest {

    @TempDir
    static Path databases;
    static Server server;

    @TempDir
    Path dir;

    @BeforeAll
    static void startDatabase() throws Exception {
        Harness.createDatabase(databases, "db", Harness.DATA);
        server = Harness.startServer(databases, false);
    }

    @AfterAll
    static void stopDatabase() {
        server.stop();
    }

    /**
     * The Database section always targets service db on the shared server; more carries extra
     * program arguments such as the log level.
     */
    private Harness.Run discover(String discovery, String exclusions, String... more) throws Exception {
        Harness.writeFiles(dir, discovery, Harness.database(server, "db"), exclusions);
        return Harness.discover(dir, Harness.LOGIN, more);
    }

    /** The fully qualified names of the columns in the CSV report. */
    static Set<String> discovered(Harness.Run run) throws Exception {
        // Index 0 is the separator hint and index 1 the header, so rows start at index 2; subList
        // needs both lines to be present.
        List<String> lines = Arrays.asList(run.file("out_discover.csv").split("\n"));
        assertEquals("Sep=,", lines.get(0));
        Set<String> columns = new TreeSet<>();
        for (String line : lines.subList(2, lines.size())) {
            // For the row "HR","EMPLOYEES","SSN",...,"HR.EMPLOYEES.SSN",3,"" index 6 is
            // HR.EMPLOYEES.SSN",3,"" and the replace cuts it to HR.EMPLOYEES.SSN.
            columns.add(line.split("\",\"")[6].replaceAll("\",.*", ""));
        }
        return columns;
    }

    @Test
    void discoversColumnsByNameAndCommentAcrossPatternFiles() throws Exception {
        Harness.Run run = discover(Harness.DISCOVERY, "");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().startsWith("Enter username: Enter password: "), run.output());

        String csv = run.file("out_discover.csv");
        // SSN matches ^SSN$ by name, while NOTE and TAX_ID match only by comment, regardless of
        // case; the CSV keeps the comment unescaped.
        assertTrue(csv.contains("\"HR\",\"EMPLOYEES\",\"SSN\",\"CHARACTER VARYING\",\"NATIONAL IDS\",\"SSN\","
                + "\"HR.EMPLOYEES.SSN\",3,\"\"\n"), csv);
        assertTrue(csv.contains("\"HR\",\"EMPLOYEES\",\"NOTE\",\"CHARACTER VARYING\",\"HEALTH\",\"DIAGNOSIS\","
                + "\"HR.EMPLOYEES.NOTE\",3,\"Diagnosis <b> & care\"\n"), csv);
        assertTrue(csv.contains("\"Sales\",\"CLIENTS\",\"TAX_ID\",\"CHARACTER VARYING\",\"NATIONAL IDS\",\"SSN\","
                + "\"Sales.CLIENTS.TAX_ID\",1,\"Social security number\"\n"), csv);
        // Seven columns: the EMAIL pattern also catches CONTACT_EMAIL, and the empty table's SSN
        // counts because MINROWS is 0.
        assertEquals(Set.of("HR.EMPLOYEES.SSN", "HR.EMPLOYEES.EMAIL", "HR.EMPLOYEES.NOTE", "HR.EMPTY_TABLE.SSN",
                "Sales.CLIENTS.TAX_ID", "Sales.CLIENTS.CONTACT_EMAIL", "SALES.LEADS.EMAIL"), discovered(run));

        String html = run.file("out_discover.html");
        assertTrue(html.contains("<td align=\"left\"> DB </td>"), "database name");
        assertTrue(html.contains("<td align=\"left\"> Oracle-compatible stand-in database on H2"), "version");
        assertTrue(html.contains("<td align=\"left\"> ids.ini, health.ini </td>"), "pattern files");
        assertTrue(html.contains("<td align=\"left\"> NONE </td>"), "exclusion list");
        // The three Contacts columns sit in three tables holding 3 + 1 + 2 = 6 rows.
        assertTrue(html.contains("<th align=\"left\" scope=\"row\">CONTACTS</th><td class=\"number\"> 3 </td>"
                + "<td class=\"number\"> 3 </td><td class=\"number\"> 6 </td>"), "category summary");
        // Totals count each table once: four distinct tables with 3 + 0 + 1 + 2 = 6 rows, beside
        // the seven columns.
        assertTrue(html.contains("<td class=\"total\"> 4*</td><td class=\"total\"> 7 </td>"
                + "<td class=\"total\"> 6**</td>"), "totals");
        int high = html.indexOf("Risk Level: High Risk");
        int medium = html.indexOf("Risk Level: Medium Risk");
        int low = html.indexOf("Risk Level: Low Risk");
        // Sections follow the High, Medium, Low order given in CATEGORIES.
        assertTrue(high > 0 && high < medium && medium < low, "risk sections in order");
        assertTrue(html.indexOf("Tables: HR.EMPLOYEES, HR.EMPTY_TABLE, Sales.CLIENTS<br><br>"
                + "Columns for HR.EMPLOYEES: SSN<br>Columns for HR.EMPTY_TABLE: SSN<br>"
                + "Columns for Sales.CLIENTS: TAX_ID<br></pre>") > high, "national IDs location");
        assertTrue(html.contains("Columns for HR.EMPLOYEES: NOTE<br>"), "health columns");
        assertTrue(html.indexOf("Columns for SALES.LEADS: EMAIL<br>") > low, "contacts columns");
        // The 4 matches the four columns of HR.EMPLOYEES, and its three categories are listed
        // alphabetically.
        assertTrue(html.contains("<td align=\"left\">HR </td><td align=\"left\">EMPLOYEES </td>"
                + "<td class=\"number_m\">4</td><td class=\"number_m\">3 </td><td class=\"number_m\">3 </td>"
                + "<td> CONTACTS, HEALTH, NATIONAL IDS </td>"), "table summary");
        // The same comment as in the CSV, with <, > and & escaped for HTML.
        assertTrue(html.contains("<td class=\"comment\"> Diagnosis &lt;b&gt; &amp; care </td>"), "column details");
        assertTrue(html.matches("(?s).*Last statistical data collection on: \\d{4}-\\d\\d-\\d\\d .*</html>"), "end");
    }

    @Test
    void schemaScopeListsSchemasAndRejectsUnknownOnes() throws Exception {
        // Unquoted hr matches HR while quoted "Sales" keeps its case, so SALES.LEADS falls out of
        // scope; the report shows the scope as written.
        Harness.Run run = discover(Harness.DISCOVERY.replace("ALL", "hr, \"Sales\""), "");
        assertEquals(0, run.exitCode(), run.output());
        assertEquals(Set.of("HR.EMPLOYEES.SSN", "HR.EMPLOYEES.EMAIL", "HR.EMPLOYEES.NOTE", "HR.EMPTY_TABLE.SSN",
                "Sales.CLIENTS.TAX_ID", "Sales.CLIENTS.CONTACT_EMAIL"), discovered(run));
        assertTrue(run.file("out_discover.html").contains("<td align=\"left\"> hr, \"Sales\" </td>"));

        discover(Harness.DISCOVERY.replace("ALL", "HR, NOPE"), "")
                .assertFailed("Invalid schemas present in the configuration file.");
    }

    @Test
    void minRowsAndExclusionListLeaveColumnsOut() throws Exception {
        // MINROWS = 2 drops HR.EMPTY_TABLE (0 rows) and Sales.CLIENTS (1 row); HR.EMPLOYEES (3)
        // and SALES.LEADS (2) stay.
        Harness.Run run = discover(Harness.DISCOVERY.replace("MINROWS = 0", "MINROWS = 2"), "");
        assertEquals(Set.of("HR.EMPLOYEES.SSN", "HR.EMPLOYEES.EMAIL", "HR.EMPLOYEES.NOTE", "SALES.LEADS.EMAIL"),
                discovered(run));

        // "SALES" drops SALES.LEADS but not "Sales"; hr.Empty_Table is trimmed and folded to
        // HR.EMPTY_TABLE; the quoted column drops TAX_ID; the blank line is skipped;
        // Hr.Employees.Email drops EMAIL; "hr".EMPLOYEES keeps its lower case and drops nothing.
        run = discover(Harness.DISCOVERY.replace("EXCLUSION_LIST_FILE =", "EXCLUSION_LIST_FILE = exclusions.txt"),
                "\"SALES\"\n hr.Empty_Table \n\"Sales\".CLIENTS.\"TAX_ID\"\n\nHr.Employees.Email\n\"hr\".EMPLOYEES\n");
        assertEquals(0, run.exitCode(), run.output());
        assertEquals(Set.of("HR.EMPLOYEES.SSN", "HR.EMPLOYEES.NOTE", "Sales.CLIENTS.CONTACT_EMAIL"), discovered(run));
        assertTrue(run.file("out_discover.html").contains("<td align=\"left\"> exclusions.txt </td>"));
    }

    @Test
    void nothingSensitiveGivesTheNoDataReport() throws Exception {
        // No column in PUBLIC is expected to match, so the report must say nothing was found and
        // show no risk sections.
        Harness.Run run = discover(Harness.DISCOVERY.replace("ALL", "PUBLIC"), "");
        assertEquals(0, run.exitCode(), run.output());
        String html = run.file("out_discover.html");
        assertTrue(html.contains("No Sensitive Data discovered"), html);
        assertFalse(html.contains("Risk Level:"), html);
        assertTrue(html.matches("(?s).*Last statistical data collection on: \\d{4}-\\d\\d-\\d\\d \\d\\d:.*"), html);
        assertEquals(Set.of(), discovered(run));
    }

    @Test
    void logLevelSetsWhatTheLogHolds() throws Exception {
        // The third argument sets the log level: at 5 the pattern-file warning is logged but not
        // the info lines, and at 1 the info lines appear too.
        Harness.Run run = discover(Harness.DISCOVERY, "", "5");
        assertEquals(0, run.exitCode(), run.output());
        String log = run.file("discoverer.log");
        assertTrue(log.contains("WARNING: Reading INIFile : "), log);
        assertFalse(log.contains("Sensitive col discovered"), log);

        log = discover(Harness.DISCOVERY, "", "1").file("discoverer.log");
        assertTrue(log.contains("INFO: Sensitive col discovered : HR.EMPLOYEES.SSN"), log);
    }
}
