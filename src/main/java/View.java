/*
 * Builds two discovery reports: an HTML page and a CSV file listing the sensitive columns. The
 * HTML page is a header template resource, then format-string fragments filled with values read
 * from Controller and Model, then a footer template. The constructor derives both output paths
 * from one base path, and renderHTML and renderCSV each open, fill and close their own file
 * independently. Most fields are HTML fragments whose %s/%d placeholders are filled positionally
 * by String.format calls in renderHTML, so changing a fragment's placeholders needs a matching
 * change to its call. Failures while writing are logged and end the process with exit code 1;
 * failures while closing in the finally blocks are only logged.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Keeps only the three report paths as per-instance state besides its fragment strings, so one
 * instance can render both reports in either order.
 */
class View {

    /**
     * Printed in the second cell of the Date_Time table as the discoverer version.
     */
    static String version = "2.2 (September 2019)";
    /**
     * Base path plus "_discover.html"; created if missing and then overwritten by renderHTML.
     */
    private String htmlReportLoc;
    /**
     * Base path plus "_discover.csv"; created if missing and then overwritten by renderCSV.
     */
    private String csvReportLoc;
    /**
     * The unsuffixed base path, HTML-escaped into the page title.
     */
    private String ReportLoc;
    /**
     * With reportLoc "out/db1" the reports go to "out/db1_discover.html" and
     * "out/db1_discover.csv"; no file is touched until a render method runs.
     */
    public View(String reportLoc) {
        htmlReportLoc = reportLoc + "_discover.html";
        csvReportLoc = reportLoc + "_discover.csv";
        ReportLoc = reportLoc;
    }

    /**
     * One %s: the escaped base report path; written before the lines of the header template.
     */
    String title = "<!DOCTYPE html>" +
            "<html lang=\"en\">" +
            "<head>" +
            "<meta charset=\"UTF-8\">" +
            "<title> %s - Oracle Database Sensitive Data Assessment </title>" +
            "</head>";

    /**
     * Two %s: the formatted generation date and then the version string.
     */
    String Date_Time = "<h3> Assessment Date & Time </h3>" +
        "<table cellpadding=\"4\" border=\"1\" rules=\"cols\" " +
        "summary=\"Data table for Assessment Date & Time\">" +
        "<thead>" +
        "<tr>" +
        "<th align=\"left\" scope=\"col\"> Date of DBSAT Report Generation</th>" +
        "<th align=\"left\" scope=\"col\"> DBSAT Discoverer Version </th>" +
        "</tr>" +
        "</thead>" +
        "<tr>" +
        "<td align=\"left\"> %s </td>" +
        "<td align=\"left\"> %s </td>" +
        "</tr>" +
        "</table>";

    /**
     * The identity table is split into pieces so a container column can be added only for
     * multitenant metadata while header and value cells stay aligned.
     */
    String DB_ID_1 = "<h3> Database Identity </h3>" +
        "<table cellpadding=\"4\" border=\"1\" rules=\"cols\" " +
        "summary=\"Data table for Database Identity\">" +
        "<thead>" +
        "<tr>" +
        "<th align=\"left\" scope=\"col\"> Name </th>";

    /**
     * Inserted between DB_ID_1 and DB_ID_2 only when the metadata list has more than five entries.
     */
    String DB_ID_con = "<th align=\"left\" scope=\"col\"> Container (Type:ID) </th>";

    /**
     * Ends the header row and opens the value row with the Name cell, so its single %s must be the
     * database name.
     */
    String DB_ID_2 = "<th align=\"left\" scope=\"col\"> Platform </th>" +
        "<th align=\"left\" scope=\"col\"> Database Role </th>" +
        "<th align=\"left\" scope=\"col\"> Log Mode </th>" +
        "<th align=\"left\" scope=\"col\"> Date Created </th>" +
        "</tr>" +
        "</thead>" +
        "<tr>" +
        "<td align=\"left\"> %s </td>";

    /**
     * Container cell, written between DB_ID_2 and DB_ID_3 under the same condition as DB_ID_con.
     */
    String DB_ID_val = "<td align=\"left\"> %s </td>";
    
    /**
     * Four %s in header order: platform, database role, log mode, creation date; renderHTML fills
     * them from metadata indices 1, 0 and 4 and the reformatted date.
     */
    String DB_ID_3 = "<td align=\"left\"> %s </td>" +
        "<td align=\"left\"> %s </td>" +
        "<td align=\"left\"> %s </td>" +
        "<td align=\"left\"> %s </td>" +
        "</tr>" +
        "</table>";
    
    /**
     * Written in place of the summary, sensitive data and schema view sections when no sensitive
     * column was counted.
     */
    String NoSensDataMsg = "<font size=\"5\">No Sensitive Data discovered";
    /**
     * Ends the report body above the footer template; its %s is the statistics date, reformatted
     * only in the sensitive branch.
     */
    String Stat_date = "<hr></hr><font size=\"0\">Using Database statistics for rowcounts. " +
        "Last statistical data collection on: %s";

    /**
     * One %s: the database version as text; DB_ver_ftr closes the table.
     */
    String DB_ver_hdr = "<h3> Database Version </h3>" +
        "<table cellpadding=\"4\" border=\"1\" rules=\"cols\">" +
        "<tr>" +
        "<td align=\"left\"> %s </td>" +
        "</tr>";

    String DB_ver_ftr = "</table>";

    String Conf_hdr = "<h3> Discovery Parameters</h3>" +
        "<table cellpadding=\"4\" border=\"1\" rules=\"cols\" " +
        "summary=\"Data table for Database Identity\">" +
        "<thead>" +
        "<tr>" +
        "<th align=\"left\" scope=\"col\"> Parameter </th>" +
        "<th align=\"left\" scope=\"col\"> Values </th>" +
        "</tr>" +
        "</thead>";
  
    /**
     * Four %s: schema scope, exclusion file, minimum row count, pattern files; renderHTML takes
     * them from configuration indices 1, 3, 2 and 0.
     */
    String Conf_options = "<tr>" +
        "<td align=\"left\"> Schema Scope</td>" +
        "<td align=\"left\"> %s </td>" +
        "</tr>" +
        "<tr>" +
        "<td align=\"left\"> Exclusion List File</td>" +
        "<td align=\"left\"> %s </td>" +
        "</tr>" +
        "<tr>" +
        "<td align=\"left\"> Minimum Rows Count </td>" +
        "<td align=\"left\"> %s </td>" +
        "</tr>" +
        "<tr>" +
        "<td align=\"left\"> Pattern File(s) </td>" +
        "<td align=\"left\"> %s </td>" +
        "</tr>";
    
    String Conf_ftr = "</table>";

    String Summary_hdr = "<h2>Summary</h2>";

    /**
     * Opens the summary table; Summary_ftr_B rows, the Summary_ftr_B_total footer and
     * Summary_ftr_C follow in that order.
     */
    String Summary_ftr_A = "<table border=\"1\" cellpadding=\"4\" rules=\"cols\" " +
        "summary=\"Summary of report sections\">" +
        "<thead>" +
        "<tr>" +
        "<th align=\"left\" scope=\"col\"> Sensitive Category</th>" +
        "<th align=\"center\" scope=\"col\"> # Sensitive Tables </th>" +
        "<th align=\"center\" scope=\"col\"> # Sensitive Columns</th>" +
        "<th align=\"center\" scope=\"col\"> # Sensitive Rows</th>" +
        "</tr>" +
        "</thead>";

    /**
     * One row per sensitive category: a name and three %d counts (tables, columns, rows), so the
     * counts must be integral values.
     */
    String Summary_ftr_B = "<tr>" +
        "<th align=\"left\" scope=\"row\">%s</th>" +
        "<td class=\"number\"> %d </td>" +
        "<td class=\"number\"> %d </td>" +
        "<td class=\"number\"> %d </td>" +
        "</tr>";

    /**
     * The asterisks after the table and row totals point to the cond_1 and cond_2 footnotes
     * written after the table.
     */
    String Summary_ftr_B_total = "<tfoot>" +
        "<tr>" +
        "<th align=\"left\" scope=\"row\">%s</th>" +
        "<td class=\"total\"> %d*</td>" +
        "<td class=\"total\"> %d </td>" +
        "<td class=\"total\"> %d**</td>" +
        "</tr>" +
        "</tfoot>";

    String Summary_ftr_C = "</tfoot></table>";

    String cond_1 = "<font size=\"-8\"><pre>*  Number of Unique Tables with Sensitive Data." +
        "</pre></font>";

    String cond_2 =
        "<font size=\"-8\"><pre>** Number of Unique Rows with Sensitive Data." +
        "</pre></font><br>";

    String SensDataHdr = "<h2><a name=\"Basic_Information\">Sensitive Data</a></h2>";

    /**
     * Placeholders in order: CSS class of the highest risk level, detected risk levels text,
     * schema count as %d, and the wrapped schema list.
     */
    String schemalist = "<h3> Schemas with Sensitive Data </h3>" +
        "<table id=\"SCHEMA\" name=\"SCHEMA\" class=\"finding,table2\" cellpadding=\"4\" " +
        "border=\"0\" role=\"presentation\">" +
        "<tr class=\"ruleid\">" +
        "<td class=\"row-ID\"></td>" +
        "<td class=\"row-label\"> &nbsp </td>" +
        "<td class=\"row-text\" colspan=\"2\"></td>" +
        "</tr>" +
        "<tr>" +
        "<td class=\"%s\" colspan=\"4\"></td>" +
        "</tr>" +
        "<tr>" +
        "<td></td>" +
        "<td class=\"finding, table2_head\">Risk Levels</td>" +
        "<td class=\"finding, table2_cell\"> %s </td>" +
        "<td></td>" +
        "</tr>" +
        "<tr>" +
        "<td></td>" +
        "<td class=\"finding, table2_head\">Summary</td>" +
        "<td class=\"finding, table2_cell\"> Found %d schemas with sensitive data. </td>" +
        "<td></td>" +
        "</tr>" +
        "<tr>" +
        "<td></td>" +
        "<td class=\"finding, table2_head\">Location</td>" +
        "<td class=\"finding, table2_cell\">" +
        "<pre>Schemas: %s</pre></td>" +
        "<td></td>" +
        "</tr>" +
        "<tr>" +
        "<td></td>" +
        "<td></td>" +
        "<td></td>" +
        "<td></td>" +
        "</tr>" +
        "</table>";

    /**
     * The category name fills the first three %s (heading, id, name) and the risk CSS class the
     * fourth; the markup ends inside an open row that sensCategoryHeader continues.
     */
    String sensCategoryTitle = "<h3> Tables Detected within Sensitive Category: %s </h3>" +
        "<table id=\"%s\" name=\"%s\" class=\"finding\" cellpadding=\"4\" border=\"0\" " +
        "role=\"presentation\">" +
        "<tr class=\"ruleid\">" +
        "<td class=\"row-ID\"></td>" +
        "<td class=\"row-label\"> &nbsp </td>" +
        "<td class=\"row-text\" colspan=\"2\"></td>" +
        "</tr>" +
        "<tr>" +
        "<td class=\"%s\" colspan=\"4\"></td>" +
        "</tr>" +
        "<tr>" +
        "<td></td>";

    /**
     * Takes the risk level, upper-cased category, column count (%d) and table count (%d), and ends
     * inside an open pre element that the table and column lists are written into.
     */
    String sensCategoryHeader = "<td class=\"finding_head\">Risk Level</td>" +
        "<td class=\"finding_cell\"> %s </td>" +
        "<td></td>" +
        "</tr>" +
        "<tr>" +
        "<td></td>" +
        "<td class=\"finding_head\">Summary</td>" +
        "<td class=\"finding_cell\"> Found %s within %d Column(s) in %d Table(s)</td>" +
        "<td></td>" +
        "</tr>" +
        "<tr>" +
        "<td></td>" +
        "<td class=\"finding_head\">Location</td>" +
        "<td class=\"finding_cell\"><pre>";

    /**
     * Written once per category inside the pre element opened by sensCategoryHeader.
     */
    String sensCategoryTableList = "Tables: %s<br><br>";
    /**
     * Written once per table of the category: escaped table key, then its comma-separated column
     * names.
     */
    String sensCategoryColumns = "Columns for %s: %s<br>";
    /**
     * Closes the pre element, cell and table left open by sensCategoryHeader.
     */
    String sensCategoryFooter = "</pre></td>" +
        "<td></td>" +
        "</tr> " +
        "<tr>" +
        "<td></td>" +
        "<td></td> " +
        "<td></td>" +
        "<td></td>" +
        "</tr>" +
        "</table>";

    /**
     * Opens the per-table summary; tableDetailsRow fills one row per table and tableDetailsFooter
     * closes it.
     */
    String tableDetailsHeader = "<h2> Schema View </h2>" +
        "<h3> Table Summary </h3>" +
        "<table class=\"summary\" border=\"1\" cellpadding=\"4\" rules=\"cols\" " +
        "summary=\"Summary of report sections\">" +
        "<thead>" +
        "<tr>" +
        "<th align=\"left\" scope=\"col\"> Schema</th>" +
        "<th class=\"sensitivecategory\" align=\"left\" scope=\"col\" class=tname> Table Name</th>" +
        "<th align=\"center\" scope=\"col\"> Columns</th>" +
        "<th align=\"center\" scope=\"col\"> Sensitive Columns</th>" +
        "<th align=\"center\" scope=\"col\"> Rows</th>" +
        "<th class=\"sensitivecategory\" scope=\"col\"> Sensitive Category</th>" +
        "</tr>" +
        "</thead>";

    /**
     * Six values: schema, table, total columns (%d), sensitive columns (%d), rows (%d) and the
     * sorted category list.
     */
    String tableDetailsRow = "<tr><td align=\"left\">%s </td><td " +
        "align=\"left\">%s </td><td class=\"number_m\">%d</td><td " +
        "class=\"number_m\">%d </td><td class=\"number_m\">%d </td><td> %s </td></tr>";

    String tableDetailsFooter = "</tfoot></table>";

    /**
     * Opens the per-column table that columnsDetailsRow fills and columnsDetailsFooter closes.
     */
    String columnsDetailsHeader = "<h2></h2>" +
        "<h3> Sensitive Column Details </h3>" +
        "<table class=\"summary\" border=\"1\" cellpadding=\"4\" rules=\"rows\" " +
        "summary=\"Summary of report sections\">" +
        "<thead>" +
        "<tr>" +
        "<th align=\"left\" scope=\"col\"> Schema Name</th>" +
        "<th align=\"left\" scope=\"col\"> Table Name</th>" +
        "<th align=\"left\" scope=\"col\"> Column Name</th>" +
        "<th align=\"left\" scope=\"col\"> Column Comment</th>" +
        "<th align=\"left\" class=\"dataclassification\" scope=\"col\"> Sensitive Category</th>" +
        "<th align=\"left\" scope=\"col\"> Sensitive Type</th>" +
        "<th align=\"left\" scope=\"col\"> Risk Level</th>" +
        "</tr>" +
        "</thead>";

    /**
     * Seven %s: schema, table, column, comment, category, sensitive type and risk level name.
     */
    String columnsDetailsRow = "<tr><td>%s</td><td> %s </td><td>  " +
        "%s </td><td class=\"comment\"> %s </td><td> %s</td><td > %s </td><td > %s </td></tr>";

    /**
     * Guidance block written under the heading of risk level 3.
     */
    private static String high_risk_remarks = "<div class=\"info\"> "
        + "<span><b>Security for Environments with High Value Data: "
        + "Detective plus Strong Preventive Controls</b>"
        + "<br>Highly sensitive and regulated data should be protected from privileged "
        + "users, and from users without a business need for the data. Activity of privileged"
        + " accounts should be controlled to protect against insider threats, stolen "
        + "credentials, and human error. Who can access the database and what can be executed "
        + "should be controlled by establishing a trusted path and applying command "
        + "rules. Sensitive data should be redacted on application read only screens. "
        + "A Database Firewall ensures that only approved SQL statements or access by "
        + "trusted users reaches the database - blocking unknown SQL injection attacks "
        + "and the use of stolen login credentials. <br><br>Recommended controls include:"
        + "<b><ul><li>Audit all sensitive operations including privileged user activities"
        + "</li><li>Audit access to application data that bypasses the application</li>"
        + "<li>Encrypt data to prevent out-of-band access</li>"
        + "<li>Mask sensitive data for test and development environments</li>"
        + "<li>Restrict database administrators from accessing highly sensitive data</li>"
        + "<li>Block the use of application login credentials from outside of the application</li>"
        + "<li>Monitor database activity for anomalies</li>"
        + "<li>Detect and prevent SQL Injection attacks</li>"
        + "<li><i>Evaluate: Oracle Audit Vault and Database Firewall, Oracle Advanced "
        + "Security, Oracle Data Masking and Subsetting, Oracle Database Vault</i></li></ul>"
        + "</b></span></div>";

    /**
     * Guidance block written under the heading of risk level 2.
     */
    private static String medium_risk_remarks = "<div class=\"info\">"
        + "<span><b>Security for Environments with Medium Value Data: Detective plus Basic "
        + "Preventive Controls</b><br>Besides auditing, encryption and masking are basic "
        + "security controls that are appropriate for almost all sensitive data, especially "
        + "Personally Identifiable Information (PII) or Personal Health Information (PHI). "
        + "Consider solutions that automatically encrypt data as it is stored and decrypt it "
        + "upon retrieval. This protects sensitive data from attacks that bypass the "
        + "data" + "base to read data files directly. Encryption keys may be stored in "
        + "wallets on the database server itself, or stored remotely in a key management "
        + "solution. Since your level of risk gets multiplied with each copy of the data, "
        + "sensitive data should be masked and anonymized for non-production environments "
        + "such as test and development.   <br><br>Recommended controls include:<b><ul>"
        + "<li>Audit all sensitive operations including privileged user activities</li>"
        + "<li>Audit access to application data that bypasses the application</li>"
        + "<li>Encrypt data to prevent out-of-band access</li><li>Mask sensitive data for "
        + "test and development environments</li><li><i>Evaluate: Oracle Audit Vault "
        + "and Database Firewall, Oracle Advanced Security, Oracle Key Vault, "
        + "Oracle Data Masking and Subsetting</i></li></ul></b></span> </div>";
    
    /**
     * Guidance block written under the heading of risk level 1.
     */
    private static String low_risk_remarks = "<div class=\"info\">"
        + "<span><b>Security for Environments with Low Value Data: Detective controls"
        + "</b><br>Auditing is an essential part of securing any system, and helps enforce "
        + "a \"Trust-but-Verify\" principle.  Audit helps you monitor highly privileged "
        + "users and other sensitive activities that could lead to data breach. "
        + "Auditing cannot prevent the attack but it can detect the malicious activities "
        + "as they happen and alert you to take appropriate actions."
        + " At minimum, one should audit all privileged user activities, as well as "
        + "low-frequency, high-risk activities like creating or altering users, granting "
        + "privileges, and modifying application schema. Consider consolidating audit data "
        + "from your Oracle and non-Oracle databases for storage, analysis, alerting, "
        + "and reporting.<br><br>Recommended controls include:"
        + "<b><ul><li>Audit all sensitive operations including privileged user activities"
        + "</li><li><i>Evaluate: Oracle Audit Vault and Database Firewall</i></li></ul>"
        + "</b></span> </div>";
    
    /**
     * Built once per instance; renderHTML looks up each numeric risk level key from
     * Controller.get_sorted_class here, and keys other than 1, 2 and 3 have no entry.
     */
    Map<Integer, String> risk_remarks_map = create_remarks_map();
    
    /**
     * Maps 3, 2 and 1 to the high, medium and low remarks; a new HashMap is made on each call.
     */
    private static Map<Integer, String> create_remarks_map() {
        Map<Integer, String> remarks_map = new HashMap<Integer, String>();
        remarks_map.put(3, high_risk_remarks);
    remarks_map.put(2, medium_risk_remarks);
    remarks_map.put(1, low_risk_remarks);
    return remarks_map; }
    
    String columnsDetailsFooter = "</tr></tfoot></table>";

    /**
     * Character width past which the schema, table and column lists in the HTML report are wrapped
     * onto a new line.
     */
    static final int VIEW_MAX_WIDTH = 60;

    /**
     * colcnt maps each "SCHEMA.TABLE" key of Controller.getTableDetails to that table's total
     * column count. Sections are written in a fixed order: title, header template, date, identity,
     * version, parameters, summary heading, then either the sensitive sections or NoSensDataMsg,
     * the statistics date and the footer template.
     */
    public void renderHTML(HashMap<String, Integer> colcnt) {
        InputStream is = null;
        BufferedReader inputStream = null;
        BufferedWriter outputStream = null;
        java.io.FileOutputStream file = null;
        // Decides the branch taken after the summary heading; zero sensitive columns means only
        // NoSensDataMsg and the statistics date follow.
        boolean IsSensitive = Controller.getTotalColSens() > 0;
        try {
            is = View.class.getResourceAsStream("template/report_header.tpl");
            if (is == null) {
                DBSAT_Logger.dbsat_log(10, "Resource files Missing");
                System.exit(1);
            }

            // No charset is given, so the template is read with the platform default charset.
            inputStream = new BufferedReader(new InputStreamReader(is));

            // createNewFile runs only when the file is missing; the FileOutputStream opened next
            // truncates an existing file, so each run replaces the previous report.
            File UIFile = new File(htmlReportLoc);
            if (!UIFile.exists()) {
                try {
                    UIFile.createNewFile();
                } catch (IOException ex) {
                    DBSAT_Logger.dbsat_log(10, "Unable to create report at " + htmlReportLoc + " .");
                    DBSAT_Logger.dbsat_printstack(ex);
                    System.exit(1);
                }
            }
            // Opened before the charset lookup so the finally block can close it even if the
            // writer is never built.
            file = new java.io.FileOutputStream(UIFile.getAbsoluteFile());
            try {
                outputStream = new BufferedWriter(new OutputStreamWriter(file,
                        java.nio.charset.Charset.forName("UTF-8")));
            } catch (UnsupportedCharsetException e) {
                DBSAT_Logger.dbsat_log(10, "UTF-8 Charset is not supported in this Java virtual machine.");
                DBSAT_Logger.dbsat_printstack(e);
                System.exit(1);
            }

            String line;
            // readLine drops line terminators, so the template lines are written back-to-back with
            // no newlines.
            outputStream.write(String.format(title, StringUtil.htmlFormat(ReportLoc)));
            while ((line = inputStream.readLine()) != null) {
                outputStream.write(line);
            }
            inputStream.close();
            
            String date = "";
            // Day name, month name, day, year and time with a trailing space, in the default
            // locale; reused for the creation date below.
            java.text.SimpleDateFormat olddate = new java.text.SimpleDateFormat("E MMM dd yyyy HH:mm:ss ", Locale.getDefault());
            java.util.Date tmp_date = new java.util.Date();
            date = olddate.format(tmp_date); 
            outputStream.write(String.format(Date_Time, date, version));
            
            // By the header each value fills, index 0 is the role, 1 the platform, 2 the name, 3
            // the creation time, 4 the log mode, 5 the container id and 6 the container name. More
            // than five entries adds the container column; more than seven labels it ROOT,
            // otherwise PDB.
            ArrayList<String> tmpdata = Model.getMetaInfo();
            boolean isMultitenant = tmpdata.size() > 5;
            String isRoot = tmpdata.size() > 7 ? "ROOT:" : "PDB:";
            
            // The creation time is parsed as "yyyy-MM-dd HH:mm:ss.SSS" and reprinted in the
            // generation-date style; text that fails to parse is shown unchanged.
            String created = tmpdata.get(3);
            java.text.SimpleDateFormat newdate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            try {
                tmp_date = newdate.parse(created);
                date = olddate.format(tmp_date);
            } catch (java.text.ParseException ex) {
                date = created;
            }
            
            outputStream.write(DB_ID_1);
            if (isMultitenant) {
                outputStream.write(DB_ID_con);
            }
            outputStream.write(String.format(DB_ID_2, StringUtil.htmlFormat(tmpdata.get(2))));
            if (isMultitenant) {
                // With container name "PDB1", id "3" and seven entries, the cell reads "PDB1
                // (PDB:3)"; escaping is applied to the whole combined string.
                outputStream.write(String.format(DB_ID_val, StringUtil.htmlFormat(tmpdata.get(6) + " ("+isRoot+tmpdata.get(5)+")")));
            }
            
            outputStream.write(String.format(DB_ID_3,  StringUtil.htmlFormat(tmpdata.get(1)), StringUtil.htmlFormat(tmpdata.get(0)),
                    StringUtil.htmlFormat(tmpdata.get(4)), StringUtil.htmlFormat(date)));
            
            // String.valueOf accepts whatever type getDBVersion returns before escaping.
            outputStream.write(String.format(DB_ver_hdr, StringUtil.htmlFormat(String.valueOf(Model.getDBVersion()))));
            outputStream.write(DB_ver_ftr);
            
            outputStream.write(Conf_hdr);
            // The array is indexed 0 to 3, so it must have at least four entries.
            String[] conflst = Controller.get_conf_details();
            outputStream.write(String.format(Conf_options, StringUtil.htmlFormat(conflst[1]), StringUtil.htmlFormat(conflst[3]),
                    StringUtil.htmlFormat(conflst[2]), StringUtil.htmlFormat(conflst[0])));
            outputStream.write(Conf_ftr);

            outputStream.write(Summary_hdr);
            if (IsSensitive) {
                outputStream.write(Summary_ftr_A);
                // For each category, its value list holds the table, column and row counts at
                // indices 0, 1 and 2, matching the three %d in Summary_ftr_B.
                for (Entry<String, ArrayList<Long>> ttl : Controller.getclssmry().entrySet()) {
                    String sensCat = StringUtil.htmlFormat(ttl.getKey());
                    outputStream.write(String.format(Summary_ftr_B, sensCat, ttl
                            .getValue().get(0), ttl.getValue().get(1), ttl
                            .getValue().get(2)));
                }

                // The totals come from Controller rather than being summed from the rows above.
                outputStream.write(String.format(Summary_ftr_B_total, "TOTAL",
                        Controller.getTotalTblSens(),
                        Controller.getTotalColSens(),
                        Controller.getTotalRowSens()));
                outputStream.write(Summary_ftr_C);

                outputStream.write(cond_1);
                outputStream.write(cond_2);
                outputStream.write(SensDataHdr);

                ArrayList<String> sensSchemas = Controller.getSchemaSens();
                // ArrayList.toString gives "[A, B]"; removing the brackets leaves "A, B". Escaping
                // happens before wrapping so the inserted br tags are not escaped.
                StringBuilder tmp = new StringBuilder(StringUtil.htmlFormat(sensSchemas.toString().replace("[", "").replace("]", "")));
                
                // Wrap the schema list with a line break after a comma once a line grows past the view width
                int t;
                // The indent width is the 28-character length of this label.
                int stringLength = "Schemas with sensitive data:".length();
                // Each pass finds the first comma at least 60 characters past t, replaces it with
                // ",<br>" and 28 spaces, then advances t by 28. The replacement adds 32
                // characters, so the next search starts about 55 characters of original text after
                // the broken comma, and a list shorter than 61 characters is never wrapped.
                for (t = 0; (t = tmp.indexOf(",", t + VIEW_MAX_WIDTH)) != -1; t += stringLength) {
                    tmp.replace(t, t + 1, ",<br>" + String.format("%1$" + stringLength + "s", " "));
                }
                String schema_list = tmp.toString();
                // Its CSS class colours the schema table's banner.
                RiskLevel schemaRisk = Controller.getHighestRiskLevel();
                outputStream.write(String.format(schemalist, schemaRisk.getHtmlClass(), 
                    Controller.getDetectedRisks(), sensSchemas.size(), schema_list));
                
                String col_list = "";
                String tbl_list = "";
                // Keys are numeric risk levels and values are category names; headings come out in
                // the map's own iteration order.
                Map<Integer, ArrayList<String>> sorted_class = Controller.get_sorted_class();
                for (Entry<Integer, ArrayList<String>> risk : sorted_class.entrySet()){
                  String risk_sec = RiskLevel.getInstance(risk.getKey()).getValue();
                  Integer risk_lvl = risk.getKey();
                  outputStream.write(String.format("<h2><a name=\"Basic_Information\">Risk Level: %s</a></h2>", risk_sec));
                  // Writes the remarks block looked up for this numeric level under its heading.
                  outputStream.write(String.format(risk_remarks_map.get(risk_lvl)));
                
                  for (String each_class : risk.getValue()) {
                    String sensCategory = StringUtil.htmlFormat(each_class);
                    // Reset for each category; list_len counts characters on the current visual
                    // line of the table list.
                    tbl_list = "";
                    int list_len = 0;
                    
                    // The category's own risk level sets the banner class, which can differ from
                    // the schema-wide highest level.
                    RiskLevel riskLevel = RiskLevel.getInstance(Controller.get_class_status(each_class));
                    outputStream.write(String.format(sensCategoryTitle, sensCategory, sensCategory, 
                        sensCategory, riskLevel.getHtmlClass()));
                    
                    // Only raw name lengths are counted, not separators or escaping. Once the
                    // running length exceeds 52 (60 minus "Tables: ") it resets to 0, so the next
                    // name starts a new line indented 8 spaces. With names of 30, 30 and 10
                    // characters, the second brings the count to 60 and the third goes on a new
                    // line.
                    for (String tblnames : Controller.getSensitiveData().get(each_class).keySet()){
                        if (tbl_list.isEmpty()){
                            tbl_list = tbl_list + StringUtil.htmlFormat(tblnames);
                        } else if (list_len == 0) {
                            tbl_list = tbl_list + ",<br>" 
                            + String.format("%1$" + "Tables: ".length() + "s", " ") + StringUtil.htmlFormat(tblnames);
                        } else {
                            tbl_list = tbl_list + ", " + StringUtil.htmlFormat(tblnames);
                        }
                        list_len += tblnames.length();
                        if (list_len > VIEW_MAX_WIDTH - "Tables: ".length()){
                            list_len = 0;
                        }
                    }
                    
                    // Sums the columns of all the category's tables for the Column(s) count in
                    // sensCategoryHeader.
                    int senscnt = 0;
                    StringBuilder col_lines = new StringBuilder();
                    // Lists and counts are built before anything is written because
                    // sensCategoryHeader, which precedes them in the page, needs senscnt.
                    for (Entry<String, ArrayList<Column_Data>> tbl : Controller.getSensitiveData().get(each_class)
                    .entrySet()){
                        // Reset per table so each table's column list starts its own line count.
                        list_len = 0;
                        ArrayList<Column_Data> tmplist = tbl.getValue();
                        col_list = "";
                        senscnt += tmplist.size();
                        for (int i = 0; i < tmplist.size(); i++) {
                            if (col_list.length() > 0) {
                                // A count of 0 means the previous name exceeded the width, so a
                                // break and an indent of the table key length plus 13 spaces is
                                // inserted instead of a plain separator.
                                if (list_len > 0 ){
                                    col_list = col_list + ", ";
                                } else {
                                    col_list = col_list + ", <br>" + 
                                    String.format("%1$" + (tbl.getKey().length() 
                                    + "Columns for: ".length()) + "s", " ");
                                }
                            }
                            col_list = col_list + StringUtil.htmlFormat(tmplist.get(i).Column_name);
                            list_len += tmplist.get(i).Column_name.length();
                            // The width allowed for names shrinks as the table key grows; a key of
                            // 40 characters wraps after more than 20 characters of column names.
                            if (list_len > VIEW_MAX_WIDTH - (tbl.getKey()).length()){
                                list_len = 0;
                            }
                        }
                        col_lines.append(String.format(sensCategoryColumns, StringUtil.htmlFormat(tbl.getKey()), col_list));
                    }

                    // get_class_status is printed through %s as the risk level, then the
                    // upper-cased category, the summed column count and the number of tables in
                    // the category.
                    outputStream.write(String.format(sensCategoryHeader, 
                        Controller.get_class_status(each_class), 
                        sensCategory.toUpperCase(), 
                        senscnt, 
                        Controller.getSensitiveData().get(each_class).keySet().size()));
                    outputStream.write(String.format(sensCategoryTableList,
                        tbl_list));
                    outputStream.write(col_lines.toString());

                    outputStream.write(sensCategoryFooter);
                }
            }

            // Written in both branches, unlike the sections above, and covers every table returned
            // by getTableDetails.
            outputStream.write(tableDetailsHeader);
            for (Entry<String, ArrayList<Column_Data>> tbldetails : Controller.getTableDetails().entrySet()) {
                ArrayList<Column_Data> collist = tbldetails.getValue();
                // The TreeSet keeps each category once and sorted alphabetically before SetUtil
                // formats it.
                java.util.Set<String> sensCatSet = new java.util.TreeSet<String>();
                for (int i = 0; i < collist.size(); i++) {
                    String sc = collist.get(i).Class;
                    if (!sensCatSet.contains(sc)) {
                        sensCatSet.add(sc);
                    }
                }
                String rel = tbldetails.getKey();
                // Keys must contain a dot: the schema is the text before the first dot and the
                // table the text after the last, so "HR.EMP" gives "HR" and "EMP".
                String nm = StringUtil.htmlFormat(rel.substring(rel.lastIndexOf(".")+1));
                String shm = StringUtil.htmlFormat(rel.substring(0,rel.indexOf(".")));
                String sensCats = SetUtil.htmlFormat(sensCatSet);
                // The row count comes from the table's first column entry, so each list must have
                // at least one element; colcnt supplies the total column count for the same key.
                outputStream.write(String.format(tableDetailsRow, shm, nm, colcnt.get(rel),  collist.size(), collist.get(0).num_rows, sensCats));
            }
            outputStream.write(tableDetailsFooter);
    
            outputStream.write(columnsDetailsHeader);
            for (Entry<String, ArrayList<Column_Data>> tbldetails : Controller
                    .getTableDetails().entrySet()) {
                ArrayList<Column_Data> collist = tbldetails.getValue();
                // Sorts the table's column list before its rows are written, so columns appear in
                // comparator order.
                Collections.sort(collist, new Col_Data_Comparator());
                for (int i = 0; i < collist.size(); i++) {
                    // A null comment is shown as "--" before escaping.
                    String cmnt = collist.get(i).Column_Comment == null ? "--" : collist.get(i).Column_Comment;

                    String rel = tbldetails.getKey();
                    String nm = StringUtil.htmlFormat(rel.substring(rel.lastIndexOf(".")+1));
                    String shm = StringUtil.htmlFormat(rel.substring(0,rel.indexOf(".")));

                    String sensCat = StringUtil.htmlFormat(collist.get(i).Class);
                    String sensType = StringUtil.htmlFormat(collist.get(i).sensitive_type);
                    // Risk is resolved per column from its category status and shown by level
                    // name.
                    RiskLevel lvl = RiskLevel.getInstance(Controller.get_class_status(collist.get(i).Class));
                    outputStream.write(String.format(columnsDetailsRow, shm, nm, 
                      StringUtil.htmlFormat(collist.get(i).Column_name), 
                      StringUtil.htmlFormat(cmnt), sensCat, sensType, lvl.getValue()));
                }
            }
            outputStream.write(columnsDetailsFooter);
            
            
            outputStream.flush();
            
            // The statistics date is parsed as "yyyy-MM-dd HH.mm.ss.S" and reprinted with the
            // "yyyy-MM-dd HH:mm:ss.SSS" pattern; unparseable text is kept unchanged.
            olddate = new java.text.SimpleDateFormat("yyyy-MM-dd HH.mm.ss.S", Locale.getDefault());
            try {
                tmp_date = olddate.parse(Model.getStatDate());
                date = newdate.format(tmp_date);
            } catch (java.text.ParseException ex) {
                date = Model.getStatDate();
            }
            } else {
                outputStream.write(NoSensDataMsg);
                date = Model.getStatDate();
            }
            
            // Written in both branches, just before the footer template.
            outputStream.write(String.format(Stat_date, StringUtil.htmlFormat(date)));
            
            is = View.class
                    .getResourceAsStream("template/report_footer.tpl");
            if (is == null) {
                DBSAT_Logger.dbsat_log(10, "Resource files Missing");
                System.exit(1);
            }

            inputStream = new BufferedReader(new InputStreamReader(is));
            while ((line = inputStream.readLine()) != null) {
                outputStream.write(line);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();

        } catch (IOException e) {
            DBSAT_Logger.dbsat_log(10, "Unable to write report at " + htmlReportLoc + " : " + e.getLocalizedMessage());
            DBSAT_Logger.dbsat_printstack(e);
            System.exit(1);
        } finally {
            try {
                if(is != null) {
                    is.close();
                }
            } catch (IOException io) { 
                DBSAT_Logger.dbsat_log(1, io.getLocalizedMessage());
            }
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException io) { 
                DBSAT_Logger.dbsat_log(1, io.getLocalizedMessage());
            }
            try {
                if(outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException io) { 
                DBSAT_Logger.dbsat_log(1, io.getLocalizedMessage());
            }
            try {
                if(file != null) {
                    file.close();
                }
            } catch (IOException io) { 
                DBSAT_Logger.dbsat_log(1, io.getLocalizedMessage());
            }   
        }
    }

    /**
     * Writes one line per sensitive column and returns 0. A write error ends the process with exit
     * code 1.
     */
    public int renderCSV() {
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        File CSVFile = null;
        java.io.FileOutputStream file = null;
        java.io.BufferedWriter outputStream = null;
        java.io.OutputStreamWriter outputStreamWriter = null;
        try {
            CSVFile = new File(csvReportLoc);
            if (!CSVFile.exists()) {
                // The FileOutputStream opened next truncates an existing file, so each run
                // replaces the previous CSV.
                CSVFile.createNewFile();
            }
            file = new java.io.FileOutputStream(CSVFile.getAbsoluteFile());

            try {
                outputStreamWriter = new OutputStreamWriter(file,
                        java.nio.charset.Charset.forName("UTF-8"));
                outputStream = new BufferedWriter(outputStreamWriter);
            } catch (UnsupportedCharsetException e) {
                DBSAT_Logger.dbsat_log(10, "UTF-8 Charset is not supported in this Java virtual machine.");
                DBSAT_Logger.dbsat_printstack(e);
                System.exit(1);
            }

            // The first line is a separator hint that some spreadsheet programs read; the header
            // row follows.
            outputStream.write("Sep=,\n");
            outputStream.write("SCHEMA_NAME,"
                    + "TABLE_NAME,"
                    + "COLUMN_NAME,"
                    + "DATA_TYPE,"
                    + "SENSITIVE_CATEGORY,"
                    + "SENSITIVE_TYPE,"
                    + "FULLY_QUALIFIED_COLUMN_NAME,"
                    + "NUM_ROWS,"
                    + "COLUMN_COMMENT" + "\n");
            // One row per column for every table returned by getTableDetails, in map order.
            for (Entry<String, ArrayList<Column_Data>> tbldetails : Controller
                    .getTableDetails().entrySet()) {
                ArrayList<Column_Data> collist = tbldetails.getValue();
                for (int i = 0; i < collist.size(); i++) {
                    // Double embedded quotes so the quoted CSV field stays intact
                    String cmnt = collist.get(i).Column_Comment == null ? ""
                            : collist.get(i).Column_Comment.replace("\"", "\"\"");
                    String rel = tbldetails.getKey();
                    // The same key split as the HTML report: schema before the first dot, table
                    // after the last.
                    String nm = rel.substring(rel.lastIndexOf(".")+1);
                    String shm = rel.substring(0,rel.indexOf("."));
                    
                    // Every field is double-quoted except NUM_ROWS, which comes from the table's
                    // first column entry; only the comment has its quotes doubled.
                    outputStream.write(
                        "\"" + shm + "\",\""
                        + nm + "\",\""
                        + collist.get(i).Column_name + "\",\""
                        + collist.get(i).Column_type + "\",\""
                        + collist.get(i).Class + "\",\""
                        + collist.get(i).sensitive_type + "\",\""
                        + shm + "." + nm + "."
                        + collist.get(i).Column_name + "\","
                        + collist.get(0).num_rows + ",\""
                        + cmnt + "\"" + "\n");
                }
                // Flushed after each table, so rows written before a later failure already reach
                // the file.
                outputStream.flush();
            }
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            DBSAT_Logger.dbsat_log(10, "Unable to write report at " + csvReportLoc + " : " + e.getLocalizedMessage());
            DBSAT_Logger.dbsat_printstack(e);
            System.exit(1);
        } finally {
            try {
                 if(file != null) {
                    file.close();
                 }
            } catch (IOException io) {
                DBSAT_Logger.dbsat_log(1, io.getLocalizedMessage());
            }
            try {
                 if(outputStreamWriter != null) {
                    outputStreamWriter.close();
                 }
            } catch (IOException io) {
                DBSAT_Logger.dbsat_log(1, io.getLocalizedMessage());
            }
            try {
                 if(outputStream != null) {
                    outputStream.close();
                 }
            } catch (IOException io) {
                DBSAT_Logger.dbsat_log(1, io.getLocalizedMessage());
            }
        }
        // The success path always returns 0; error paths exit instead of returning.
        return 0;
    }
}
