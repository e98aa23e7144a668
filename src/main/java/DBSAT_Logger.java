/*
 * Wraps one shared java.util.logging logger, named "discoverer", behind a numeric level scheme
 * whose state is static. The constructor has to run before any logging, because it attaches the
 * file handler for discoverer.log and sets the threshold. After that, dbsat_log drops messages
 * below the threshold and maps the rest to INFO, WARNING or SEVERE. dbsat_stdout writes straight
 * to the console, and dbsat_printstack logs an exception with its stack trace.
 */
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/*
 * Custom logger
 *
 */


class DBSAT_Logger {
    
    private static final Logger logger = Logger.getLogger("discoverer");
    /**
     * A static threshold shared by every caller; the constructor and set_log_level both overwrite
     * it.
     */
    private static int log_level = 0;
    private String log_file = "discoverer.log";
    
    DBSAT_Logger(int lvl) {
        
        FileHandler fh;
        
        log_level = lvl;
        
        // A later instance only sets the threshold and keeps the first one's file handler.
        if (logger.getHandlers().length > 0) {
            return;
        }
        
        try {
            
            // A FileHandler built from this pattern alone does not append, so each run replaces
            // the earlier log. If the file cannot be opened, the stack trace is printed and the
            // process exits with status 1.
            fh = new FileHandler( log_file );
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter( formatter );
            
            // Detaching from the parent handlers keeps records off the root console handler, so
            // they reach only the file.
            logger.setUseParentHandlers( false );
            
            logger.addHandler( fh );
            
        } catch( IOException e ) {
            e.printStackTrace();
            System.exit( 1 );
        }
        
        logger.info("Logging begins...");
        
    }
    
    public static void set_log_level(int level) {
        log_level = level;
    }
    
    /*
     * Logs the message if its level is at least the current log level;
     * severe messages are also printed to standard output.
     */
    public static void dbsat_log(int level, String log) {
        
        // Levels 0–4 log as INFO, 5–8 as WARNING, and 9 and up as SEVERE, which is also echoed to
        // stdout. With the threshold at 10, a level 1 call is dropped and a level 10 call is
        // written and printed.
        if( level >= log_level) {
            
            if( level < 5) {
                logger.log( Level.INFO, log );
                
            } 
            else if( level >= 5 && level < 9 ) {
                logger.log( Level.WARNING, log );
                
            } else {
                logger.log( Level.SEVERE, log );
                
                System.out.println( log );
                
            }
            
        } 
        
    }
    
    public static void dbsat_stdout( String log ) {
        
        // Prints with no newline and bypasses both the threshold and the file.
        System.out.print( log );
        
    }
    
    public static void dbsat_printstack( Exception e ) {
        
        // Ignores the numeric threshold and always logs at SEVERE with the full stack trace.
        logger.log( Level.SEVERE, e.getMessage(), e );
        
    }
    
}
