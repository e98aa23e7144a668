/*
 * Command-line entry point that scans database column metadata for sensitive columns. It parses
 * the arguments, starts the logger, loads and compiles the rules through Controller, and then
 * reads column rows from Model one at a time. It counts the columns of each schema.table, skips
 * ignored ones and passes the rest to Controller.Discover, then has View write HTML and CSV
 * reports. Any failure logs a severe message and exits with status 1.
 */
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/* 
 * Discovers the sensitive columns based on regular expression rules specified in the 
 * input configuration files and reports the sensitive columns in 
 * HTML and CSV files on the report folder.
 *
 */



public class sensDataDisc {
    
    public static void main(String[] arg)  {
        
        String confpath = "";
        String reportLoc = null;
        // The default of 10 lets only severe messages through. A third argument of 3 would log
        // level 3 and up, while a negative value or one of 10 or more falls back to 10.
        int log_level = 10;
        
        if(arg.length == 2 && arg[0] != null && arg[1] != null) {
            confpath = arg[0];
            reportLoc  = arg[1];
        } else if(arg.length == 3 && arg[0] != null && arg[1] != null && arg[2] != null) {
            confpath = arg[0];
            reportLoc  = arg[1];
            // A non-numeric third argument throws NumberFormatException, which nothing here
            // catches.
            log_level = Integer.parseInt(arg[2]);
            if( log_level < 0 || log_level >= 10 ) {
                log_level = 10;
            }
        } else {
            System.out.println("Invalid Arguments \nUSAGE: dbsat discover [-n] -c dbsat.config report");
            System.exit(1);
        }
        
        // Has to come before the first dbsat_log so the file handler is attached. The instance
        // isn't kept because all of the logger state is static.
        new DBSAT_Logger(log_level);
        
        DBSAT_Logger.dbsat_log(1,"Configuration file used: "+confpath);
        DBSAT_Logger.dbsat_log(1,"Report location used: "+reportLoc);
        
        // Keyed by "schema.table" built from row fields 0 and 2. The value is the number of
        // columns seen for that table.
        HashMap<String, Integer> total_cols = new HashMap<String, Integer>();
        
        View vw = new View(reportLoc);
        
        try {
            
            Controller ctrlr = new Controller(confpath);
            ctrlr.compileRegex();
            
            try {
                
                long startTime = System.currentTimeMillis();
                
                
                String[] mdl_cfg = ctrlr.get_server_details();
                if (mdl_cfg == null) {
                    DBSAT_Logger.dbsat_log(10, 
                            "Error in Configuration file while getting Configuration Details - Check Log");
                    System.exit(1);
                }
                Model db_hdl = null;
                
                
                try {
                    db_hdl = new Model(mdl_cfg);
                    mdl_cfg = null;
                    ArrayList<String> row;
                    // Model.getNextData is static, and an empty list marks the end of the rows,
                    // which ends the loop.
                    row = Model.getNextData();
                    /*Retrieve column details*/
                    while(row.size() != 0) {
                        /*Count the columns of each table*/
                        if(total_cols.get(row.get(0)+"."+row.get(2)) == null) {
                            // The first row for a table stores 1 and each later row adds 1, so
                            // three rows for HR.EMP leave 3. Counting happens before the ignore
                            // check, so ignored columns still add to the total.
                            total_cols.put((row.get(0)+"."+row.get(2)), 1);
                        } else {
                            total_cols.put((row.get(0)+"."+row.get(2)), (total_cols.get(row.get(0)+"."+row.get(2)) + 1 ));
                        }
                        /*if Column within the Ignore List is specified*/
                        if(ctrlr.isIgnored(row.get(0), row.get(2), row.get(1))) {
                            // The next row must be fetched before continue; otherwise the same row
                            // would loop forever.
                            row = Model.getNextData();
                            continue;
                        }
                        
                        // Row fields are passed in the order 1, 3, 2, 0, 4, 5. Per the log line
                        // below, field 0 is the schema, 2 the table and 1 the column.
                        boolean isDiscover = ctrlr.Discover(row.get(1), row.get(3), 
                            row.get(2), row.get(0), row.get(4), row.get(5));
                        
                        /*Log the discovered sensitive column*/
                        if(isDiscover) {
                           DBSAT_Logger.dbsat_log(1, 
                                   "Sensitive col discovered : "+row.get(0)+"."+ row.get(2)+"."+row.get(1));
                        }
                        row = Model.getNextData();
                        
                    }
                } finally {
                    // The connection closes whether the loop ends normally or throws. db_hdl stays
                    // null if the Model constructor failed, so that case is skipped.
                    if (db_hdl != null) {
                        db_hdl.closeDBConn();
                    }
                }
                
                /*Write the result to an HTML File*/
                vw.renderHTML(total_cols);
                
                /*Format the same data for a CSV*/
                vw.renderCSV();
                
                // The timing covers fetching, discovery and both reports, but not loading the
                // configuration or compiling the rules.
                long endTime = System.currentTimeMillis();
                long executionTime = endTime - startTime;
                DBSAT_Logger.dbsat_log(1, "Elapsed milliseconds: " + executionTime);
                
            } catch(SQLException sqle) {
                // Error code 942 gets the privilege message, and any other code gets the driver's
                // localized text.
                if (sqle.getErrorCode() == 942) {
                    DBSAT_Logger.dbsat_log(10, 
                            "User doesn't have SELECT_CATALOG_ROLE or required object privileges as per the specifications.");
                } else {
                DBSAT_Logger.dbsat_log(10, "SQLException : "+sqle.getLocalizedMessage());
                }
                DBSAT_Logger.dbsat_log(1, "SQL Exception Caught "+sqle.toString());
                // The full stack trace goes to the log file at SEVERE.
                DBSAT_Logger.dbsat_printstack(sqle);
                System.exit( 1 );
            }
            
        } 
        catch (IOException ioe) {
            // Any IOException thrown inside the outer try lands here and is reported as a
            // configuration failure.
            DBSAT_Logger.dbsat_log(10, "Could not Analyze the Configuration Files");
            DBSAT_Logger.dbsat_printstack(ioe);
            System.exit( 1 );
        }
        
    }
    
}
