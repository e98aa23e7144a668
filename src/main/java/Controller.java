/*
 * Reads a sectioned key=value configuration file into a process-wide map, checks its Discovery
 * Parameters, Database and Sensitive Categories sections, then loads the listed pattern files and
 * optional exclusion list from the configuration file's own directory. After construction,
 * compileRegex turns the pattern-file sections into case-insensitive regexes grouped by sensitive
 * category. Discover then tests each column name, and failing that its comment, against those
 * regexes, filling static maps of detected columns by category and by schema.table.
 * get_server_details gathers connection settings and prompts for credentials and store passwords
 * where needed. The static getters summarize these static results for reporting, so they reflect
 * every Discover call made in the process.
 */
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds per-instance state (pattern-file entries, compiled patterns, ignore rules) next to static
 * state (the configuration map and the discovery results); the static part is shared by all
 * instances and never cleared, so its contents accumulate across instances and calls.
 */
class Controller {
    
    /**
     * Matches a whole header line such as "  [Database]  "; group 1 is the non-empty text between
     * the brackets and cannot contain ']'. Both loaders trim it, so "[ Database ]" names the same
     * section.
     */
    private Pattern _section = Pattern.compile("\\s*\\[([^]]+)\\]\\s*");
    /**
     * Any line starting with this token is handled as a header; if _section then fails to match,
     * the loader exits instead of trying the line as a key.
     */
    private String _sectionStart = "[";
    /**
     * Group 1 cannot contain '=', so a line splits at its first '=' and the rest goes to group 2:
     * "SSL_DN = CN=db,O=x" gives key "SSL_DN" and value "CN=db,O=x". A line with no '=' fails to
     * match and the loader exits.
     */
    private Pattern _keyValue = Pattern.compile("\\s*([^=]*)=(.*)");
    private Pattern _Value = Pattern.compile("(\\w+\\s)?(\"[^\"]+\"|\\w+)(\\(\\w\\d(,\\w\\d)*\\))?");
    
    /**
     * Limits enforced during validation: a Sensitive Categories name and a pattern-file section
     * name may each be at most 64 characters, and SENSITIVE_PATTERN_FILES may list at most 10
     * files after duplicates are dropped.
     */
    private final int SENSITIVE_CATEGORY_MAX_LEN = 64;
    private final int SENSITIVE_TYPE_MAX_LEN = 64;
    private final int SENS_PTRN_FILE_LIST_MAX_LEN = 10;
    // For .ini files
    private Map<String, Map<String, String>> _entries = new LinkedHashMap<String, Map<String, String>>();
    
    // for pfile, config file
    private static Map<String, Map<String, String>> dbsat_configuration = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Exclusion rules from loadIgnoreList, one trimmed non-blank line each; as a HashSet it
     * collapses repeated lines and keeps no order, which is harmless because isIgnored stops at
     * any match.
     */
    private Set<String> ignoreList = new HashSet<>();

    // Pre-processed & Compiled Regex for sensitive columns
    private Map<String, Map<String, String>> class_text_pattern_name = new LinkedHashMap<String, Map<String, String>>();
    /**
     * The two text maps go category -> pattern-file section name -> regex text and are filled by
     * the first pass of compileRegex; LinkedHashMap keeps the order the sections were read.
     */
    private Map<String, Map<String, String>> class_text_pattern_comment = new LinkedHashMap<String, Map<String, String>>();
    /**
     * The compiled maps mirror the text maps with each regex compiled CASE_INSENSITIVE; Discover
     * reads only these, so compileRegex must run before any Discover call or nothing will match.
     */
    private Map<String, Map<String, Pattern>> class_pattern_name = new LinkedHashMap<String, Map<String, Pattern>>();
    private Map<String, Map<String, Pattern>> class_pattern_comment = new LinkedHashMap<String, Map<String, Pattern>>();
    
    /**
     * Names of the three sections validateConfiguration requires; dbsat_configuration and every
     * section map use CASE_INSENSITIVE_ORDER, so section and key spellings match regardless of
     * case.
     */
    public static final String F_DISCOVERY_PARAMETERS    = "Discovery Parameters";
    public static final String F_DATABASE                = "Database";
    public static final String F_SENSITIVE_CATEGORY      = "Sensitive Categories";
    
    /**
     * Keys of the Discovery Parameters section; all four must be present, but only the pattern
     * files and schema scope must be non-blank.
     */
    public static final String F_PATTERN_FILES           = "SENSITIVE_PATTERN_FILES";
    public static final String F_SCHEMAS                 = "SCHEMA_SCOPE";
    public static final String F_MINROWS                 = "MINROWS";
    public static final String F_IGNORE                  = "EXCLUSION_LIST_FILE";
    
    /**
     * Database keys come in two alternative groups: TNS_ADMIN with NET_SERVICE_NAME, or
     * DB_HOSTNAME, DB_PORT and DB_SERVICE_NAME; at least one group must be complete.
     */
    public static final String F_TNS_ADMIN               = "TNS_ADMIN";
    public static final String F_NET_SERVICE_NAME        = "NET_SERVICE_NAME";
    public static final String F_DB_HOSTNAME            = "DB_HOSTNAME";
    public static final String F_DB_PORT                = "DB_PORT";
    public static final String F_DB_SERVICE_NAME        = "DB_SERVICE_NAME";
    
    /**
     * SSL keys are only read when SSL_ENABLED is TRUE; a non-blank WALLET_LOCATION makes the
     * truststore optional and skips every password prompt.
     */
    public static final String F_WALLET_LOCATION         = "WALLET_LOCATION";
    public static final String F_SSL_ENABLED             = "SSL_ENABLED";
    public static final String F_SSL_TRUSTSTORE          = "SSL_TRUSTSTORE";
    public static final String F_SSL_TRUSTSTORE_TYPE     = "SSL_TRUSTSTORE_TYPE";
    public static final String F_SSL_KEYSTORE            = "SSL_KEYSTORE";
    public static final String F_SSL_KEYSTORE_TYPE       = "SSL_KEYSTORE_TYPE";
    public static final String F_SSL_CERT_DN_ENABLED     = "SSL_DN_ENABLED";
    public static final String F_SSL_CERT_DN             = "SSL_DN";
    public static final String F_SSL_VERSION             = "SSL_VERSION";
    public static final String F_CIPHER_ALGORITHM        = "SSL_CIPHER_SUITES";
    
    /**
     * Keys every pattern-file section must contain; compileRegex exits if any of the three is
     * absent, though one of the two patterns may be blank.
     */
    public static final String F_COL_NAME_PATTERN        = "COL_NAME_PATTERN";
    public static final String F_COL_COMMENT_PATTERN     = "COL_COMMENT_PATTERN";
    public static final String F_SEC_SENSITIVE_CATEGORY  = "SENSITIVE_CATEGORY"; 
	
    /**
     * Runs startup in a fixed order: load the configuration, validate it, load and check the
     * pattern files, then read the optional exclusion list. Validation has to follow loading
     * because it reads dbsat_configuration, and get_sensitive_ini is only safe to call once
     * validation has confirmed the Discovery Parameters section exists. Problems found by these
     * steps log a message and end the process with status 1 rather than throw.
     */
    public Controller(String path) throws IOException {
        
        File file = new File(path);
        if (path.length() == 0 || !file.exists()) {
            DBSAT_Logger.dbsat_log(10, "Config File does not exist " + path);
            System.exit(1);
        }
        DBSAT_Logger.dbsat_log(1, "Configuration file " +" exist at: " + path);
        load_configuration(path);
        
        DBSAT_Logger.dbsat_log(1, "Configuration file " +" Loaded");
        
        // Validate Configuration
        if(!validateConfiguration())
        {
            DBSAT_Logger.dbsat_log(10, "Configuration File could not be validated ");
            System.exit(1);
        }

        DBSAT_Logger.dbsat_log(1, "Configuration file " +" Validated");
        
        String inistr = get_sensitive_ini();
        if (inistr == null) {
            DBSAT_Logger.dbsat_log(10, "Configuration File does not contain INI files " + "... EXITING...\n");
            System.exit(1);
        }
        
        List <String> inilst = Arrays.asList(inistr.split("\\s*,\\s*")); //DP delimited by comma
        for (String inifile: inilst) {
            // File names resolve against the configuration file's directory, not the working
            // directory: with the config at /opt/x/dbsat.config and "a.ini, b.ini", this reads
            // /opt/x/a.ini then /opt/x/b.ini into the same _entries map.
            String ini_path = file.getAbsoluteFile().getParent() + "/" + inifile;
            DBSAT_Logger.dbsat_log(5, "Reading INIFile : " + ini_path);
            load_ini(ini_path);
        }
        //Now _entries has all values.
        
        //Validate _entries values
        if(!validateIni())
        {
            DBSAT_Logger.dbsat_log(10, "Sensitive Pattern file contents could not be validated.");
            System.exit(1);
        }
     
        // EXCLUSION_LIST_FILE must be present to pass validation but may be blank; blank yields
        // null here, no rules are loaded, and isIgnored then matches nothing.
        String ignoreListFile = getIgnoreListFile();
        if (ignoreListFile != null) {
            String ilPath = file.getAbsoluteFile().getParent() + "/" + ignoreListFile;
            loadIgnoreList(ilPath);
        }
    }
    
    /*
     * Loads the configuration file into dbsat_configuration.
     */
    public void load_configuration(String path) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(path));
        // section stays null until the first header, so a key line appearing before any header
        // falls into the final else branch and the process exits.
        String section = null;
       
        try {
            // Read the whole file
            String line;
            while ((line = br.readLine()) != null) {
                // Trim the line
                line = line.trim();

                // Ignore the line if it is blank or it is a comment
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                // If the current line starts with the section start token
                if (line.startsWith(_sectionStart)) {
                    Matcher m = _section.matcher(line);
                    // If the line matches the pattern for a section
                    if (m.matches()) {
                        section = m.group(1).trim();

                    } else {
                        DBSAT_Logger.dbsat_log(10, "The section name " + line + " is not of a valid pattern "
                                + " in the file " + path + ".");
                        System.exit(1);
                    }
                } else if (section != null) {
                    Matcher m = _keyValue.matcher(line);

                    // If the line matches the pattern for an entry
                    if (m.matches()) {
                        String key = m.group(1).trim();
                        String value = m.group(2).trim();

                        //get the mapping for the current section
                        Map<String, String> kv = dbsat_configuration.get(section);

                        // if the mapping does not exist we need to add it
                        if (kv == null) {
                            DBSAT_Logger.dbsat_log(1, "Adding Configuration Section: " + section);
                            // A section map is created only when its first key arrives, so a
                            // header with no keys never appears in dbsat_configuration and later
                            // counts as a missing section. A repeated header simply continues
                            // adding to the existing map.
                            dbsat_configuration.put(section, kv = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
                        }
                        //check for multiple entries of same value
                        if (kv.get(key) != null) {
                            DBSAT_Logger.dbsat_log(10, "Multiple Entries for " + key + " - Error");
                            System.exit(1);
                        }

                        // Add to the mapping the key & value
                        DBSAT_Logger.dbsat_log(1, "Adding " + key + ":" + value);
                        kv.put(key, value);
                    } else {
                        DBSAT_Logger.dbsat_log(10, "The key value pair " + line+ "is not of a valid pattern "
                                + "in the file " + path + ".");
                        System.exit(1);
                    }
                } else {
                    DBSAT_Logger.dbsat_log(10, "Unrecognized line: " + line +" in configuration file " + path);
                    System.exit(1);
                }
            }

        } finally {
            // A failure to close is only logged, so an IOException raised while reading still
            // reaches the caller.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                DBSAT_Logger.dbsat_log(1, e.getLocalizedMessage());
            }
        }
    }
    
    /**
     * Checks only the section names gathered from all pattern files, which become the sensitive
     * type names, against the 64-character limit; it keeps looping after a failure so every
     * overlong name gets logged. Section contents are checked later in compileRegex.
     */
    private boolean validateIni() {
        boolean isValid = true;
        for (String st : _entries.keySet()) {
            if(st.length() > SENSITIVE_TYPE_MAX_LEN) {
                isValid &= false;
                DBSAT_Logger.dbsat_log(10, "Length of Sensitive Type " + st
                        + " is more than " + SENSITIVE_TYPE_MAX_LEN + " characters.");                        
            }
        }
        return isValid;
    }
    
    /*
     * Validates configuration file : 
     * config parameters(mandatory and optional for connection) are valid or not.
     * pattern file name exist or not with MAX allowed.
     */
    private boolean validateConfiguration() {
        boolean isConfigValid = true;
        // Check if all sections exist (Null/empty check not performed).
        ArrayList<String> sections = new ArrayList<String>(Arrays.asList(F_DISCOVERY_PARAMETERS, F_DATABASE, F_SENSITIVE_CATEGORY));
        // The early return is required because every later step dereferences these three sections
        // without a null check. A section that has a header but no keys is absent from the map and
        // is reported here as missing.
        ArrayList<String> missingSections = missingAttributes(dbsat_configuration,sections);
        if(missingSections != null)
        {
            DBSAT_Logger.dbsat_log(10, "Section/s " + missingSections.toString() + " is/are missing from the configuration file.");
            isConfigValid = false;
            return isConfigValid;
        }
            
        // Check if all mandatory Discovery Parameter attribute exist.
        ArrayList<String> dpAttributes = new ArrayList<String>(Arrays.asList(F_PATTERN_FILES, F_SCHEMAS, F_MINROWS, F_IGNORE));
        // All four keys must appear even though some may later be blank, such as
        // EXCLUSION_LIST_FILE, which getIgnoreListFile then treats as no list.
        ArrayList<String> missingDPAttrs = missingAttributes(dbsat_configuration.get(F_DISCOVERY_PARAMETERS),dpAttributes);
        // Check if all mandatory Database parameter attribute exist.
        ArrayList<String> tnsAttributes = new ArrayList<String>(Arrays.asList(F_NET_SERVICE_NAME, F_TNS_ADMIN));
        // Each group is checked on its own; WALLET_LOCATION is looked up separately because its
        // presence later decides whether SSL_TRUSTSTORE is needed.
        ArrayList<String> missingTNSAttrs = missingAttributes(dbsat_configuration.get(F_DATABASE), tnsAttributes);
        ArrayList<String> wltAttributes = new ArrayList<String>(Arrays.asList(F_WALLET_LOCATION));
        ArrayList<String> missingWLTAttrs = missingAttributes(dbsat_configuration.get(F_DATABASE), wltAttributes);
        ArrayList<String> dbAttributes = new ArrayList<String>(Arrays.asList(F_DB_HOSTNAME, F_DB_PORT, F_DB_SERVICE_NAME));
        ArrayList<String> missingDBAttrs = missingAttributes(dbsat_configuration.get(F_DATABASE), dbAttributes);
        
        // Report the missing Discovery Parameters attributes
        if(missingDPAttrs != null)
        {
            isConfigValid = false;
            DBSAT_Logger.dbsat_log(10, "The attribute/s missing from " + F_DISCOVERY_PARAMETERS
            + " section is/are " + missingDPAttrs.toString());
        }
        
        // Report the missing Database attributes
        if(missingTNSAttrs != null)
        {
            // Missing TNS keys are only an error when the host/port/service group is also
            // incomplete; the message then lists both groups' gaps together, for example
            // [NET_SERVICE_NAME, DB_PORT] when only TNS_ADMIN and the host and service name are
            // set.
            DBSAT_Logger.dbsat_log(1, "TNS Arguments missing, check DB arguments");
            if(missingDBAttrs != null) {
                isConfigValid = false;
                missingTNSAttrs.addAll(missingDBAttrs);
                DBSAT_Logger.dbsat_log(10, "The attribute/s missing from " + F_DATABASE
            + " section is/are " + missingTNSAttrs.toString());
            }
        }
        
        // Check whether certain attributes from Discovery Paramaters and Database sections are empty.
        // If they are, report the error.
        ArrayList<String> mandatoryDPAttrs = new ArrayList<String>(Arrays.asList(F_PATTERN_FILES, F_SCHEMAS));
        // emptyValuedAttrs lists only keys that are present with an empty value, so keys that are
        // absent, already reported above, are not repeated here.
        ArrayList<String> emptyDPAttrs = emptyValuedAttrs(dbsat_configuration.get(F_DISCOVERY_PARAMETERS),mandatoryDPAttrs);
        if(emptyDPAttrs != null)
        {
            isConfigValid = false;
            DBSAT_Logger.dbsat_log(10, "The attribute/s " + emptyDPAttrs.toString() + " from "
                    + F_DISCOVERY_PARAMETERS + " section is/are empty.");
        }
        
        ArrayList<String> emptyDBAttrs = emptyValuedAttrs(dbsat_configuration.get(F_DATABASE),dbAttributes);
        // Blank host, port or service values matter only when the TNS group is incomplete; with
        // full TNS settings they are ignored.
        if((missingTNSAttrs != null) && (emptyDBAttrs != null)) {
            isConfigValid = false;
            DBSAT_Logger.dbsat_log(10, "The attribute/s " + emptyDBAttrs.toString() + " from "
               + F_DATABASE + " section is/are empty.");
        }

        // Do validations related to attributes from Database section.
        // Validate SSL_ENABLED and other related attributes.
        String isSSL = dbsat_configuration.get(F_DATABASE).get(F_SSL_ENABLED);
        // SSL checks run only when SSL_ENABLED is present and reads TRUE or FALSE in any case;
        // when it is TRUE, each later SSL key is checked for presence, form and, for stores, the
        // file on disk.
        if(isSSL != null)
        {
            boolean isValid = validateBooleanValue(F_SSL_ENABLED, isSSL);
            isConfigValid &= isValid;
            boolean ssl = Boolean.parseBoolean(isSSL);
            if(isValid && ssl)
            {
                // Check the mandatory SSL attribute/s.
                ArrayList<String> sslAttributes = new ArrayList<String>(Arrays.asList(F_SSL_TRUSTSTORE));
                ArrayList<String> missingSSLAttrs = missingAttributes(dbsat_configuration.get(F_DATABASE),sslAttributes);
                // A present, non-blank WALLET_LOCATION makes the truststore optional; otherwise
                // SSL_TRUSTSTORE must be present and non-blank.
                if((missingWLTAttrs == null) && 
                    (emptyValuedAttrs(dbsat_configuration.get(F_DATABASE),wltAttributes) == null))
                {
                        DBSAT_Logger.dbsat_log(1, "Wallet used, skip truststore");
                }
                else 
                {
                    DBSAT_Logger.dbsat_log(1, "Wallet missing, check truststore");
                    if(missingSSLAttrs != null)
                    {
                        isConfigValid = false;
                        DBSAT_Logger.dbsat_log(10, "The attribute/s missing from " + F_DATABASE
                            + " section is/are " + missingSSLAttrs.toString());
                    }
                    else
                    {
                        // Further check whether they are empty.
                        ArrayList<String> emptySSLAttrs = emptyValuedAttrs(dbsat_configuration.get(F_DATABASE),sslAttributes);
                        if(emptySSLAttrs != null)
                        {
                            isConfigValid = false;
                            DBSAT_Logger.dbsat_log(10, "The attribute/s " + emptySSLAttrs.toString() + " from "
                                + F_DATABASE + " section is/are empty.");
                        }
                    }
                }
                
                // A truststore that is given must be an absolute path to an existing regular file;
                // a relative path such as certs/trust.jks fails even if it exists under the
                // working directory.
                boolean truststore_exist = false;
                String truststore = dbsat_configuration.get(F_DATABASE).get(F_SSL_TRUSTSTORE);
                if(null != truststore && !truststore.isEmpty()) {
                    File tf = new File(truststore);
                    if (tf.isAbsolute() && tf.exists() && tf.isFile()) {
                        truststore_exist = true;
                    } else {
                        isConfigValid = false;
                        DBSAT_Logger.dbsat_log(10, "SSL_TRUSTSTORE " +truststore+" is invalid or not " + "an absolute path.");
                    }
                }

                boolean keystore_exists = false;
                // The same absolute-path and regular-file rule applies to the keystore.
                String keystore = dbsat_configuration.get(F_DATABASE).get(F_SSL_KEYSTORE);
                if(null != keystore && !keystore.isEmpty()) {
                    File tf = new File(keystore);
                    if (tf.isAbsolute() && tf.exists() && tf.isFile()) {
                        keystore_exists = true;
                    } else {
                        isConfigValid = false;
                        DBSAT_Logger.dbsat_log(10, "SSL_KEYSTORE " +keystore+" is invalid or not " + "an absolute path.");
                    }
                }
                
                // Determine and validate truststore, keystore type if the user has not specified.
                String trustStoreType = dbsat_configuration.get(F_DATABASE).get(F_SSL_TRUSTSTORE_TYPE);
                // An explicit type must be exactly PKCS12, JKS or SSO. Without one, and only if
                // the truststore file passed the check above, getSSLTrustStoreType derives it from
                // the file extension, and a name with no usable extension makes the configuration
                // invalid.
                if(trustStoreType != null && !trustStoreType.isEmpty())
                {
                    isConfigValid &= validatekeyStoreType(F_SSL_TRUSTSTORE_TYPE, trustStoreType);
                }
                else if(truststore_exist && (getSSLTrustStoreType() == null)) //getSSLTrustStoreType checks F_SSL_TRUSTSTORE.
                {
                    isConfigValid &= false;
                }
                
                String keyStoreType = dbsat_configuration.get(F_DATABASE).get(F_SSL_KEYSTORE_TYPE);
                // A keystore type is derived only when SSL_KEYSTORE itself passed the file check;
                // when keystore and truststore name the same file, getSSLKeyStoreType returns the
                // truststore type instead.
                if(keyStoreType != null && !keyStoreType.isEmpty())
                {
                    isConfigValid &= validatekeyStoreType(F_SSL_KEYSTORE_TYPE, keyStoreType);                    
                }
                else if(keystore_exists && (getSSLKeyStoreType() == null))
                {
                    isConfigValid &= false;
                }
                
                String ssl_version = dbsat_configuration.get(F_DATABASE).get(F_SSL_VERSION);

                // SSL_VERSION must first parse as a decimal or an integer from 0 to 3, both
                // attempts logging at level 1, and then equal one of the listed strings exactly.
                // So 1.2 passes both steps, 2 passes the range but is not listed, and 1.20 parses
                // as 1.2 but fails the exact string match.
                if(null != ssl_version && !ssl_version.isEmpty()) {
                    DBSAT_Logger.dbsat_log(1, "SSL_VERSION specified " + ssl_version);
                    // validate range
                    if(!validateDecimalValue("SSL_VERSION", ssl_version, 0, 3, 1)
                            && !validateIntegerValue("SSL_VERSION", ssl_version, 0, 3, 1)) {
                        DBSAT_Logger.dbsat_log(10, "The attribute/s SSL_VERSION from " + F_DATABASE
                            + " contains an invalid value.");  
                        isConfigValid = false;
                    }
                    else {
                        String ssl_version_list [] = {"3.0","1.0","1.1","1.2"};
                        if(!Arrays.asList(ssl_version_list).contains(ssl_version)) {
                            DBSAT_Logger.dbsat_log(10, "The attribute/s SSL_VERSION from " + F_DATABASE
                                    + " contains an invalid value.");  
                                isConfigValid = false;
                        }
                        else {
                            DBSAT_Logger.dbsat_log(1, "SSL_VERSION is Valid");
                        }
                    }
                }
                
                String ssl_cipher_algos = dbsat_configuration.get(F_DATABASE).get(F_CIPHER_ALGORITHM);
                // Cipher names are checked by enabling them on an unconnected socket from the
                // default SSLSocketFactory; setEnabledCipherSuites throws IllegalArgumentException
                // for any name the runtime does not support. The list is split on commas and each
                // name trimmed first, so "A, B" is tested as A and B.
                if(null != ssl_cipher_algos && !ssl_cipher_algos.isEmpty()) {
                    // validate ssl ciphers
                    SSLSocket sslSocket = null;
                    SSLSocketFactory sslsf = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    try {
                        sslSocket = (SSLSocket) sslsf.createSocket();
                        try {
                            String ciphers [] = ssl_cipher_algos.split(",", -1);
                            for (int i = 0; i < ciphers.length; i++) {
                                ciphers[i] = ciphers[i].trim();
                            }
                            sslSocket.setEnabledCipherSuites(ciphers);
                        } catch(IllegalArgumentException ilglarg) {
                            DBSAT_Logger.dbsat_log(10, "The attribute/s SSL_CIPHER_SUITES from " + F_DATABASE
                                    + " contains an invalid value.");  
                                isConfigValid = false;
                        }   
                    } catch(IOException io) {
                        // If createSocket itself throws, sslSocket is still null, so the cipher
                        // list is left unchecked and the configuration is not marked invalid for
                        // it.
                        DBSAT_Logger.dbsat_log(1, "Cannot validate the cipher suite");
                        if(sslSocket != null) {
                            isConfigValid = false;
                        }
                    } finally {
                        // Closes the probe socket whichever way the check ended; a close error is
                        // only logged.
                        if(sslSocket != null && !sslSocket.isClosed()) {
                            try {
                                sslSocket.close();
                            } catch(IOException io) {
                                DBSAT_Logger.dbsat_log(5, "Socket close threw error");
                            }
                        }
                    }
                    DBSAT_Logger.dbsat_log(1, "SSL_CIPHER_SUITES specified " + ssl_cipher_algos);
                }
            }
        }
        // Check each sensitive category's name length and risk level.
        Map<String,String> sensCategories = dbsat_configuration.get(F_SENSITIVE_CATEGORY);
        // Each Sensitive Categories entry is category = risk level: the name must be at most 64
        // characters and the value must give a non-null RiskLevel.getInstance result.
        for(String category : sensCategories.keySet())
        {
            if(category.length() > SENSITIVE_CATEGORY_MAX_LEN){
                isConfigValid &= false;
                DBSAT_Logger.dbsat_log(10, "Length of Sensitive Category " + category
                        + " is more than " + SENSITIVE_CATEGORY_MAX_LEN + " characters.");                        
            }
            
            String risk = sensCategories.get(category);
            RiskLevel rl = RiskLevel.getInstance(risk);         
            if(rl == null)
            {
                isConfigValid &= false;
                DBSAT_Logger.dbsat_log(10, "The risk level \""+risk+"\" for "
                    + "sensitive category \""+category+"\" is invalid. ");
            }
        }
       
        // MINROWS and DB_PORT are parsed only once everything else has passed. MINROWS must be a
        // whole number from 0 to Long.MAX_VALUE; DB_PORT, checked only without complete TNS
        // settings, must be an integer from 1 to 65535. Because isConfigValid is known to be true
        // here, assigning instead of and-ing loses nothing.
        if(isConfigValid) {
            // Validate MINROWS only if valid inputs.
            isConfigValid = validateLong(F_MINROWS, dbsat_configuration.get(F_DISCOVERY_PARAMETERS).get(F_MINROWS), 0, Long.MAX_VALUE);
            if(missingTNSAttrs != null) {
                isConfigValid &= validateIntegerValue(F_DB_PORT, dbsat_configuration.get(F_DATABASE).get(F_DB_PORT), 1, 65535);
           }
        }
        
        // The count is taken after get_sensitive_ini drops duplicates, so the same file listed
        // eleven times counts once. The call also sets vw_sensitiveini as a side effect.
        String sensPatternFiles = get_sensitive_ini();
        if(sensPatternFiles != null) {
           //Check if length of sensitive pattern list does not exceed the limit.
           List<String> patternFileList = Arrays.asList(sensPatternFiles.split("\\s*,\\s*"));
           if(patternFileList.size() > SENS_PTRN_FILE_LIST_MAX_LEN ) {
               DBSAT_Logger.dbsat_log(10, "The maximum number of files allowed under "
                    + F_PATTERN_FILES + " is "+ SENS_PTRN_FILE_LIST_MAX_LEN+".");
               isConfigValid &= false;
           }
        }
			
        return isConfigValid;
    }
    
    /*
     * utility function to calculate missing attributes
     */
    private ArrayList<String> missingAttributes(Map map, ArrayList<String> attributes)
    {
        // Returns null when every name is a key of map, otherwise the missing names in input
        // order. A null or empty map returns the given attributes list itself, so every name
        // counts as missing.
        if((map == null) || (map.isEmpty()))
        {
            return attributes;
        }
        
        ArrayList<String> missingAttrs = new ArrayList<String>();
        for(String attr : attributes)
        {
            if(!map.containsKey(attr))
            {
                missingAttrs.add(attr);
            }
        }
        
        if(missingAttrs.isEmpty())
        {
            return null;
        }
        return missingAttrs;
    }
    
    /**
     * Returns null when no named key is present with an empty value, otherwise those names; absent
     * keys are not reported. Values were trimmed by load_configuration, so a key set to spaces
     * counts as empty. A null or empty map returns the whole list.
     */
    private ArrayList<String> emptyValuedAttrs(Map map, ArrayList<String> attributes)
    {
        if((map == null) || (map.isEmpty()))
        {
            return attributes;
        }
        
        ArrayList<String> emptyAttrs = new ArrayList<String>();
        for(String attr : attributes)
        {
            if(map.containsKey(attr) && map.get(attr).equals(""))
            {
                emptyAttrs.add(attr);
            }
        }
        
        if(emptyAttrs.isEmpty())
        {
            return null;
        }
        return emptyAttrs;
    }
    
    /**
     * Exact, case-sensitive comparison; the type getters return upper-cased or already validated
     * names, so a derived type from a .sso file reaches this as SSO.
     */
    private boolean isSSO(String type)
    {
        if(type.equals("SSO"))
        {
            return true;
        }
        return false;
    }
    
    /*
     * checks for three supported keystore types.
     * returns false if invalid found
     */
    private boolean validatekeyStoreType(String attributeName, String value)
    {
        // Matching is case-sensitive, so an explicit SSL_TRUSTSTORE_TYPE of jks is rejected, while
        // types derived from file extensions are upper-cased before reaching this check.
        if(value.equals("PKCS12") || value.equals("JKS") || value.equals("SSO"))
        {
            return true;
        }
        
        DBSAT_Logger.dbsat_log(10, attributeName + " " + value + " is not supported.");
        return false;
    }
    
    /*
     * returns false if invalid found else true
     */
    private boolean validateBooleanValue(String attributeName, String value)
    {
        if(value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("FALSE"))
        {
            return true;
        }
        
        DBSAT_Logger.dbsat_log(10, attributeName + " does not contain a valid boolean (TRUE or FALSE) value.");
        return false;
    }
    
    /*
     * Checks whether number is in specified range
     * returns false if there is format error or the number is out 
     * of specified range else true.
     */
    private boolean validateIntegerValue(String attributeName, String value, int minValue, int maxValue, int dbg)
    {
        // dbg is handed to dbsat_log as the level of the failure messages, so the SSL_VERSION
        // check can log these at a different level when this parse is only one of two attempts.
        // Both bounds are inclusive: 1 and 65535 each pass for DB_PORT.
        int i = -1;
        try
        {
            i = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            DBSAT_Logger.dbsat_log(dbg, attributeName + " does not contain a valid integer");
            return false;
        }
        if(i < minValue || i > maxValue)
        {
            DBSAT_Logger.dbsat_log(dbg, attributeName + " is not within a valid range");
            return false;
        }
        return true;
    }
    
    private boolean validateIntegerValue(String attributeName, String value, int minValue, int maxValue)
    {
        return validateIntegerValue(attributeName, value, minValue, maxValue, 10);
    }
    
    /**
     * Same inclusive range rule as validateIntegerValue but parsed as a float, so for 0 to 3 the
     * values "3" and "2.5" pass while "3.5" does not.
     */
    private boolean validateDecimalValue(String attributeName, String value, float minValue, float maxValue, int dbg)
    {
        float val = -1;
        try
        {
            val = Float.parseFloat(value);
        }
        catch (NumberFormatException e)
        {
            DBSAT_Logger.dbsat_log(dbg, attributeName + " does not contain a valid decimal");
            return false;
        }
        if(val < minValue || val > maxValue)
        {
            DBSAT_Logger.dbsat_log(dbg, attributeName + " is not within a valid range");
            return false;
        }
        return true;
    }
    
    /**
     * Either bound may be null for a one-sided check: with only maxValue set, values above it
     * fail; with only minValue set, values below it fail. Passing both as null is reported as a
     * bad range definition, and non-numeric text logs and returns false.
     */
    private boolean validateBigInt(String attributeName, String value, BigInteger minValue, BigInteger maxValue)
    {
        if((minValue == null) && (maxValue == null))
        {
            DBSAT_Logger.dbsat_log(5, "Range defined for " + attributeName + " is invalid.");
            return false;
        }
        
        try{
            BigInteger n = new BigInteger(value);
            // Upper limit check
            if((minValue == null) && (maxValue != null) && (n.compareTo(maxValue) == 1))
            {
                DBSAT_Logger.dbsat_log(10, "The value of attribute " + attributeName + " should not exceed " + maxValue.toString());
                return false;
            }
            
            // Lower limit check
            if((minValue != null) && (n.compareTo(minValue) == -1) && (maxValue == null))
            {
                DBSAT_Logger.dbsat_log(10, "The value of attribute " + attributeName + " should not be less than " + minValue.toString());
                return false;
            }
            
            // Range check
            if((minValue != null) && (n.compareTo(minValue) == -1) && (maxValue != null) && (n.compareTo(maxValue) == 1))
            {
                DBSAT_Logger.dbsat_log(10, "The value of attribute " + attributeName + " is not in range [" + minValue.toString() + "," 
                        + maxValue.toString() + "]");
                return false;
            }
            
            return true;
            
        } catch(NumberFormatException e) {
            DBSAT_Logger.dbsat_log(10, "The value of attribute " + attributeName + " is invalid.");
            return false;
        }
    }
    
    /*
     * Validates whether number is in specified range or not.
     * returns true if valid.
     */
    private boolean validateLong(String attributeName, String value, long minValue, long maxValue){
        try{
            // Parsing comes first, so text that is not a long, including a number beyond the long
            // range, fails even when no bounds apply.
            long n = Long.parseLong(value);
            // Range check
            if((minValue == 0) && (maxValue == 0)){
                return true;
            }
            if(n > maxValue)
            {
                DBSAT_Logger.dbsat_log(10, "The value of attribute " + attributeName + " should not exceed " + maxValue);
                return false;
            }
            
            // Lower limit check
            if(minValue <= n)
            {
                return true;
            }
            
            DBSAT_Logger.dbsat_log(10, "The value of attribute " + attributeName + " should not be less than " + minValue);
            return false;
        }catch (NumberFormatException e) {
            DBSAT_Logger.dbsat_log(10, "The value of attribute " + attributeName + " is invalid.");
            return false;
        }
    }
    
    /**
     * Display copy of the deduplicated pattern-file list, set only by get_sensitive_ini and read
     * by get_conf_details; it stays empty until the constructor has run.
     */
    private static String vw_sensitiveini = "";
    /**
     * Splits the pattern file list, drops duplicates keeping first-seen order, and joins it back
     * with ", ". For example "a.ini, b.ini,a.ini" gives "a.ini, b.ini". Returns null when the key
     * is missing or nothing is left; otherwise the joined list is also kept for get_conf_details.
     */
    private String get_sensitive_ini() {
                
        String ret = dbsat_configuration.get(F_DISCOVERY_PARAMETERS).get(F_PATTERN_FILES);
        if (ret == null) {
            return null;
        }
        List<String> files = Arrays.asList(ret.split("\\s*,\\s*")); //DP delimited by comma
        files = new ArrayList<String>(new LinkedHashSet(files));
        // List.toString joins elements with ", " inside square brackets, so stripping the brackets
        // leaves the display form stored below.
        ret = files.toString().replace("[", "").replace("]", "");
        ret = ret.replaceAll(",{2,}", ",");//replace multiple , with 1
        DBSAT_Logger.dbsat_log(1, ret);
        if (ret.trim().isEmpty()) {
            return null;
        }
        vw_sensitiveini = ret;
        
        DBSAT_Logger.dbsat_log(1, "Ini files : " + ret);       
        return ret;
    }
    
    /**
     * Absent and whitespace-only values are both treated as no exclusion list; otherwise the
     * trimmed file name is returned.
     */
    private String getIgnoreListFile(){
        String fileName = dbsat_configuration.get(F_DISCOVERY_PARAMETERS).get(F_IGNORE);
        if(fileName == null){
            return null;
        }
        fileName = fileName.trim();
        if(fileName.isEmpty()){
            return null;
        }
        return fileName;
    }
    
    /**
     * Returns the raw MINROWS text; when the constructor finished, validateConfiguration has
     * already confirmed it parses as a non-negative long.
     */
    private static String getMinRows() {
        String minrows = dbsat_configuration.get(F_DISCOVERY_PARAMETERS).get(F_MINROWS);
        return minrows;
    }
        
    /**
     * Absent means off; Boolean.parseBoolean gives true only for TRUE in any case, which matches
     * what validateBooleanValue accepted.
     */
    private boolean isSSLEnabled(){
        String isSSL = dbsat_configuration.get(F_DATABASE).get(F_SSL_ENABLED);
        if(isSSL != null){
            return Boolean.parseBoolean(isSSL);
        }
        return false;
    }
    
    /**
     * Returns null when SSL is off, whatever SSL_TRUSTSTORE holds, and also when SSL is on but the
     * key is absent, as with a wallet.
     */
    private String getSSLTrustStore(){
        if(isSSLEnabled()){
            return dbsat_configuration.get(F_DATABASE).get(F_SSL_TRUSTSTORE);
        }
        return null;
    }
    
    // Uses SSL_TRUSTSTORE_TYPE if set; otherwise derives the type from the
    // truststore file extension (P12 is mapped to PKCS12).
    private String getSSLTrustStoreType(){
        if(isSSLEnabled()){
            String trustStoreType = dbsat_configuration.get(F_DATABASE).get(F_SSL_TRUSTSTORE_TYPE);
            if(trustStoreType != null && !trustStoreType.isEmpty()){
                return trustStoreType;
            }
            
            String truststore = getSSLTrustStore();
            // The extension is the text after the last dot of the whole path; no dot, or a single
            // dot at index 0 as in ".jks", gives no type. For /x/trust.p12 the extension p12
            // becomes PKCS12, and /x/store.jks gives JKS after upper-casing.
            if(truststore.lastIndexOf(".") == -1 || truststore.lastIndexOf(".") == 0) {
                DBSAT_Logger.dbsat_log(10, "SSL_TRUSTSTORE_TYPE could not be determined (No Extensions)");
                return null;
            } else {
                trustStoreType = truststore.substring(truststore.lastIndexOf(".")+1);
                if(trustStoreType.equalsIgnoreCase("P12")) {
                    trustStoreType = "PKCS12";
                }
                if(!validatekeyStoreType(F_SSL_TRUSTSTORE_TYPE, trustStoreType.toUpperCase())) {
                	return null;
                }
                return trustStoreType.toUpperCase();
            }
        }
        return null;
    }
    
    /**
     * With SSL on, a blank or absent SSL_KEYSTORE falls back to the truststore path;
     * get_server_details relies on equal paths to reuse the truststore password as the keystore
     * password.
     */
    private String getSSLKeyStore(){
        if(isSSLEnabled()){
            String keyStore = dbsat_configuration.get(F_DATABASE).get(F_SSL_KEYSTORE);
            if(keyStore == null || keyStore.isEmpty()){
                keyStore = getSSLTrustStore();
            }
            return keyStore;
        }
        return null;
    }
    
    private String getSSLKeyStoreType() {
        if(isSSLEnabled()) {
            String keyStoreType = "";
            
            // An explicit SSL_KEYSTORE_TYPE must agree with the truststore type
            // when keystore and truststore are the same file.
            keyStoreType = dbsat_configuration.get(F_DATABASE).get(F_SSL_KEYSTORE_TYPE);
            if(keyStoreType != null && !keyStoreType.isEmpty()){
                if(getSSLKeyStore().equals(getSSLTrustStore()) && 
                        !keyStoreType.equalsIgnoreCase(getSSLTrustStoreType()))
                {
                    DBSAT_Logger.dbsat_log(5, "SSL_KEYSTORE_TYPE and SSL_TRUSTSTORE_TYPE cannot be different for same file.");
                    DBSAT_Logger.dbsat_log(10, "SSL_KEYSTORE_TYPE is not valid ");
                    return null;
                }
                return keyStoreType;
            }
            else if(!getSSLKeyStore().equals(getSSLTrustStore()) || 
                    (keyStoreType != null && !keyStoreType.isEmpty()))
            {
                // Reached when no explicit type is set and the keystore is a different file from
                // the truststore; the type comes from the keystore's own extension by the same
                // rules as getSSLTrustStoreType, so /x/client.P12 gives PKCS12.
                String keystore = getSSLKeyStore();
                if(keystore.lastIndexOf(".") == -1 || keystore.lastIndexOf(".") == 0) {
                    DBSAT_Logger.dbsat_log(10, "SSL_KEYSTORE_TYPE could not be determined (No Extension)");
                    return null;
                } else {
                    keyStoreType = keystore.substring(keystore.lastIndexOf(".")+1);
                    if(keyStoreType.equalsIgnoreCase("P12")) {
                        keyStoreType = "PKCS12";
                    }
                    if(!validatekeyStoreType(F_SSL_KEYSTORE_TYPE, keyStoreType.toUpperCase())) {
                    	return null;
                    }
                    return keyStoreType.toUpperCase();
                }               
            } 
            /* Since they match, the trustStoretype is keyStoreType */
            return getSSLTrustStoreType();
        }
        return null;
    }
    
    /**
     * DN checking is on exactly when SSL is enabled and SSL_DN is non-blank.
     */
    private boolean isDNchkEnabled(){
        if(isSSLEnabled()){
            String isDN = dbsat_configuration.get(F_DATABASE).get(F_SSL_CERT_DN);
            if(isDN != null && !isDN.isEmpty() ){
                return true;
            }
            return false;
        }
        return false;
    }
    
    private String getDN(){
        if(isDNchkEnabled()){
            String dn = dbsat_configuration.get(F_DATABASE).get(F_SSL_CERT_DN);
            // Removes one double quote from each end and then one single quote from each end, so
            // "CN=db,O=x" and 'CN=db,O=x' both become CN=db,O=x; quotes inside the value are kept.
            return dn.replaceAll("^\"|\"$", "").replaceAll("^'|'$", "");
        }
        return null;
    }
    
    // now get the list of schemas
    public static List<String> getSchemas() {
        //"Discovery Parameters"; 
        String schemaConfig = dbsat_configuration.get(F_DISCOVERY_PARAMETERS).get(F_SCHEMAS);
        // Only commas that touch collapse, so "HR,,SCOTT" becomes "HR,SCOTT" while "HR, ,SCOTT"
        // keeps its empty entry.
        schemaConfig = schemaConfig.replaceAll(",{2,}", ",");
        // ALL in any case means no schema filter: null is returned, and the display string keeps
        // the value as written.
        if(schemaConfig.equalsIgnoreCase("ALL")){
           vw_schemalist = schemaConfig;
           return null; 
        }
        // split schemas into individual
        /**
         *  (?x) # allows comments inside regex (for readability)
         *  
         *  \s*,\s* # matches a , with optional whitespace before or after
         * 
         * (?=  # look-ahead
         *    (?:  # non-capturing group
         *         [^"]*  # no quotes (including regex sep) count up to next "
         *         " 
         *         [^"]*  # no quotes count up to next "
         *         " 
         *    )*  # any number of times
         *     [^"]*  # no quotes (including regex sep) count up to end line
         *     $  # end of input
         * )  # end positive look-ahead
         */
        List <String> schemas = Arrays.asList(schemaConfig.split("(?x)" // enable comments, ignore white spaces  
                                                    + "   \\s*,\\s*" // , with optional spaces before &/ after
                                                    + "  (?=" // makes sure regex sep ([,]) followed by double quoted string
                                                    + "          (?:" // group w/o capture
                                                    + "          [^\"]*" //match all except double quotes
                                                    + "     \"" // double quotes
                                                    + "         [^\"]*" //match all except double quotes
                                                    + "     \"" // double quotes
                                                    + "       )*" //end group w/o capture allow multiple times
                                                    + "         [^\"]*" //match all except double quotes
                                                    + "     $" // make sure till end of input remaining value has no double quotes
                                                    + "        )" // end look-ahead
                                                    ) );
        // The split regex breaks only at commas outside double quotes, since after such a comma an
        // even number of quotes remains: HR, "Sales,EU", scott gives HR, "Sales,EU" and scott,
        // quotes kept. Duplicates are then dropped case-sensitively in first-seen order, and
        // copying into an ArrayList makes the list modifiable for the set calls in getSchemaList.
        schemas = new ArrayList<String>(new LinkedHashSet(schemas));
        DBSAT_Logger.dbsat_log(1, "schemas : " + schemas.toString());
        return schemas;
    }
    /**
     * Display form of the schema scope for get_conf_details: ALL, or the split names joined with
     * ", " once getSchemaList has run; empty before either.
     */
    private static String vw_schemalist ="";
    /**
     * Turns the schema list into two parenthesized SQL-style lists: element 0 holds quoted names
     * for exact matching, element 1 holds UPPER(...) wrappers for case-insensitive matching, and
     * either is null when it has no names. For HR, "Sales,EU", scott the result is ('Sales,EU')
     * and (UPPER('HR'), UPPER('scott')). Returns null for ALL.
     */
    public static String [] getSchemaList() {
        String [] schemaList = new String[2];
        List<String> schemas = getSchemas();
        if(schemas == null) {
            return null;
        }
        // The display string is built before quotes are stripped, so quoted names keep their
        // double quotes in the report.
        vw_schemalist = Arrays.toString(schemas.toArray()).replace("[", "").replace("]", "");
         //separate case sensitive and case insensitive schemas
        ArrayList<String> caseSensSchemas = new ArrayList<String>();
        ArrayList<String> caseInsensSchemas = new ArrayList<String>();
        for (int i=0; i<schemas.size(); i++) {
            if(schemas.get(i).startsWith("\"")) {
                // for case sensitive schema names
                // remove the double quotes
                schemas.set(i, schemas.get(i).replaceAll("^\"+|\"+$", ""));
                // then add single quotes and add to the case sensitive list
                caseSensSchemas.add("'" + schemas.get(i) + "'");
            } else {
                // for case insensitive schema names compare in upper case
                // then add single quotes and add to the case insensitive list
                caseInsensSchemas.add("UPPER('" + schemas.get(i) +"')");
            }
        }
        schemaList[0] = (!caseSensSchemas.isEmpty()) ? caseSensSchemas.toString().replace("[", "(").replace("]", ")") : null;
        DBSAT_Logger.dbsat_log(1, "Case sensitive schemas : " + schemaList[0]);
        schemaList[1] = (!caseInsensSchemas.isEmpty()) ? caseInsensSchemas.toString().replace("[", "(").replace("]", ")") : null;
        DBSAT_Logger.dbsat_log(1, "Case insensitive schemas : " + schemaList[1]);
        return schemaList;
    }

    /**
     * Returns four display strings: pattern files, the HTML-formatted schema scope, MINROWS text,
     * and the exclusion file name or NONE when blank. The first two are static fields filled by
     * get_sensitive_ini and getSchemas or getSchemaList, so they are empty strings if those have
     * not run.
     */
    public static String[] get_conf_details() {
        String [] srv = new String[4] ;
        
        String ignore = dbsat_configuration.get(F_DISCOVERY_PARAMETERS).get(F_IGNORE);
        if (ignore.isEmpty()) {
            ignore = "NONE";
        }
        
        srv[0] = vw_sensitiveini;
        srv[1] = StringUtil.htmlFormat(vw_schemalist);
        srv[2] = getMinRows();
        srv[3] = ignore;
        return srv;
    }
    
    /**
     * Returns the configured risk-level text for a category, or null if it is unknown; the lookup
     * ignores case, so the upper-cased category names Discover stores still find entries written
     * in any case.
     */
    public static String get_class_status(String cls)
    {
        return dbsat_configuration.get(F_SENSITIVE_CATEGORY).get(cls);
    }

    public static boolean isValidClass(String cls)
    {
        return (dbsat_configuration.get(F_SENSITIVE_CATEGORY).containsKey(cls));
    }
    
    /**
     * Loads the store file with the given type and password and returns true when it loads with a
     * matching type. Any exception whose message mentions PASSWORD in any case returns false so
     * the caller can prompt again; any other exception, or a type mismatch, logs and exits the
     * process.
     */
    public static boolean isKeyStoreValid(String loc, String creds, String orgType, String store)
    {
        DBSAT_Logger.dbsat_log(1, "loc = " + loc + " orgtype = " + orgType + " store = " + store);
        boolean stat = false;
        try
        {
            KeyStore truststore = KeyStore.getInstance(orgType);
            truststore.load(new FileInputStream(loc), creds.toCharArray());

            if (truststore.getType().equalsIgnoreCase(orgType)) {
                stat = true;
            } else {
                DBSAT_Logger.dbsat_log(10, "Expecting " + orgType + " as " + store + " Type but determined " + truststore.getType().toUpperCase());
                DBSAT_Logger.dbsat_log(10, "Confirm " + store + " Type and Try Again");
                System.exit(1);
            }
        }
        catch (Exception e)
        {
            DBSAT_Logger.dbsat_log(5, "Issue when validating " + store + " locally with error: " + e.getMessage());
            if (!e.getMessage().toUpperCase().contains("PASSWORD"))
            {
                DBSAT_Logger.dbsat_log(10, "Error when loading the " + store + ". Confirm " + store + " Type and Try Again");
                System.exit(1);
            }
        }
        return stat;
    }
    
    /**
     * Builds a 17-slot array and leaves slots null when they do not apply: 0-1 hold TNS_ADMIN and
     * net service name, or 0-2 hold host, port and service name; 3 holds the wallet location or
     * typed username, 4 the password; 5 MINROWS; 6 raw SSL_ENABLED; 7-9 truststore path, type,
     * password; 10-12 keystore path, type, password; 13-14 DN flag and DN; 15 SSL version; 16
     * cipher suites. Slots 7 to 16 can only be set when SSL is on and no wallet is used.
     */
    public String[] get_server_details() {
        int serverDetailsL = 17;
        final int KS_RETRY = 3;
        boolean using_wallet = false;
        boolean using_tnsname = false;

        Scanner keyboard = new Scanner(System.in);
        Console console = System.console();

        // to include TNS & input SSL keystore and truststore PWD
        String[] srv = new String[serverDetailsL];

        // look first in config file for TNSNAME details
        srv[0] = dbsat_configuration.get(F_DATABASE).get(F_TNS_ADMIN);
        // TNS settings are used only when both TNS_ADMIN and NET_SERVICE_NAME are non-blank;
        // otherwise slots 0 and 1 are overwritten with host and port below.
        if (srv[0] == null || srv[0].equals("")) {
            DBSAT_Logger.dbsat_log(1, "Found No or empty " + F_TNS_ADMIN);
        } else {
            srv[1] = dbsat_configuration.get(F_DATABASE).get(F_NET_SERVICE_NAME);
            if(srv[1] == null || srv[1].equals("")) {
                DBSAT_Logger.dbsat_log(1, "Found No or empty " + F_NET_SERVICE_NAME+ " = '" + srv[1] + "'.");
            } else using_tnsname = true;
        }
        if (!using_tnsname) {
            // look in config file for DB details, if not found
            //    set HOST/PORT to localhost/1521 for default
            srv[0] = dbsat_configuration.get(F_DATABASE).get(F_DB_HOSTNAME);
            srv[1] = dbsat_configuration.get(F_DATABASE).get(F_DB_PORT);
            srv[2] = dbsat_configuration.get(F_DATABASE).get(F_DB_SERVICE_NAME);
            // check and set default values
            if(srv[0] == null || srv[0].equals("")) {
                srv[0] = "localhost";
            }
            if(srv[1] == null || srv[1].equals("")) {
                srv[1] = "1521";
            }
            // NO defaults for service name
        }

        // A non-blank WALLET_LOCATION replaces the username and password prompts: slot 3 then
        // holds the wallet path and slot 4 stays null. Without a console, such as when input is
        // piped, the password is read as a plain line through the Scanner.
        srv[3] = dbsat_configuration.get(F_DATABASE).get(F_WALLET_LOCATION);
        if (srv[3] == null || srv[3].equals("")) {
            // cannot get from config file, so take input from user
            DBSAT_Logger.dbsat_stdout("Enter username: ");
            srv[3] = keyboard.nextLine();
            if(console == null) 
            {
                DBSAT_Logger.dbsat_stdout("Enter password: ");
                srv[4] = keyboard.nextLine();
            } 
            else
            {
                String pwd = new String (console.readPassword("Enter password: "));
                srv[4] = pwd;
                pwd = "";
            }
        } else {
            using_wallet = true;
        }

        srv[5] = dbsat_configuration.get(F_DISCOVERY_PARAMETERS).get(F_MINROWS);

        // get SSL Config
        srv[6] = dbsat_configuration.get(F_DATABASE).get(F_SSL_ENABLED);
        // Store passwords are gathered only for SSL without a wallet; SSL_VERSION and the cipher
        // list, validated earlier, are also passed on only in this branch.
        if(isSSLEnabled() && !using_wallet)
        {
            int retry = 0;

            srv[7] = getSSLTrustStore();
            srv[8] = getSSLTrustStoreType();

            // An SSO truststore is loaded without a password prompt, so slot 9 stays null for it.
            if(!isSSO(getSSLTrustStoreType())) // to validate TrustStore it should not be SSO type.
            {
                // Up to KS_RETRY attempts: a password rejected with a password-related error loops
                // back with a Re-Enter prompt, and success breaks out with retry below 3, so
                // reaching 3 means every attempt failed and the process exits.
                for(; retry<KS_RETRY; retry++)
                {
                    if(console == null) 
                    {
                        if( retry == 0 ) {
                            DBSAT_Logger.dbsat_stdout("Enter TrustStore password: ");
                        }
                        else {
                            DBSAT_Logger.dbsat_stdout("Re-Enter TrustStore password: ");
                        }
                        srv[9] = keyboard.nextLine();
                    } 
                    else
                    {
                        String trustStorePwd = "";
                        if( retry == 0 ) {
                            trustStorePwd = new String (console.readPassword("Enter TrustStore password: "));
                        }
                        else {
                             trustStorePwd = new String (console.readPassword("Re-Enter TrustStore password: "));
                        }
                        srv[9] = trustStorePwd;
                        trustStorePwd = "";
                    }

                    // Validate Truststore password with the file as local.
                    if(isKeyStoreValid(srv[7], srv[9], srv[8], "TrustStore"))
                        break;
                    else {
                        DBSAT_Logger.dbsat_log(10, "Invalid password ");
                    }
                }

                if(retry >= KS_RETRY)
                {
                    DBSAT_Logger.dbsat_log(10, "Exceeded Maximum Retries ");
                    System.exit(1);
                }
            }

            retry = 0;
            srv[10] = getSSLKeyStore();
            srv[11] = getSSLKeyStoreType();

            // A separate keystore password is asked only when the keystore path differs from the
            // truststore path and its type is not SSO; otherwise slot 12 reuses slot 9, which is
            // null when the truststore is SSO.
            if(!srv[7].equals(srv[10]) && !isSSO(getSSLKeyStoreType()) && !using_wallet)
            {
                for(; retry<KS_RETRY; retry++)
                {
                    if(console == null) 
                    {
                        if( retry == 0 ) {
                            DBSAT_Logger.dbsat_stdout("Enter KeyStore password: ");
                        }
                        else {
                            DBSAT_Logger.dbsat_stdout("Re-Enter KeyStore password: ");
                        }
                        srv[12] = keyboard.nextLine();
                    } 
                    else
                    {
                        String keyStorePwd = "";
                        if( retry == 0 ) {
                            keyStorePwd = new String (console.readPassword("Enter KeyStore password: "));
                        }
                        else {
                            keyStorePwd = new String (console.readPassword("Re-Enter KeyStore password: "));
                        }
                        srv[12] = keyStorePwd;
                        keyStorePwd = "";
                    }


                    // Validate Keystore password with the file as local.
                    if(isKeyStoreValid(srv[10], srv[12], srv[11], "KeyStore"))
                        break;
                    else {
                        DBSAT_Logger.dbsat_log(10, "Invalid password ");
                    }
                }

                if(retry >= KS_RETRY) 
                {
                    DBSAT_Logger.dbsat_log(10, "Exceeded Maximum Retries ");
                    System.exit(1);
                }                        	
            }
            else 
            {
                // By convention, we just assign the truststore password to keyStore Password
                srv[12] = srv[9];
            }

            // Slot 13 is "true" or "false" as text; slot 14 is the DN with its surrounding quotes
            // removed, or null when DN checking is off.
            srv[13] = String.valueOf(isDNchkEnabled());
            srv[14] = getDN();
            
            String ssl_version = dbsat_configuration.get(F_DATABASE).get(F_SSL_VERSION);
            if(null != ssl_version && !ssl_version.isEmpty()) {
                srv[15] = ssl_version;
            }
            String ssl_cipher_algos = dbsat_configuration.get(F_DATABASE).get(F_CIPHER_ALGORITHM);
            if(null != ssl_cipher_algos && !ssl_cipher_algos.isEmpty()) {
                srv[16] = ssl_cipher_algos;
            }
            
        }
        
        // Closing the Scanner also closes System.in, so later reads from standard input in this
        // process get no data.
        keyboard.close();
        return srv;
    }
    
    /**
     * Parses one pattern file with the same header and key=value rules as load_configuration and
     * adds its sections to _entries in file order. Files share _entries, so a section name
     * repeated in a second file merges into the first, and a key repeated across them exits as a
     * duplicate.
     */
    public void load_ini(String path) throws IOException {
        File file = new File(path);
        if (path.length() == 0 || !file.exists()) {
            DBSAT_Logger.dbsat_log(10, "INI File does not exist: " + path);
            System.exit(1);
        }

        FileReader fileReader = new FileReader(path);
        BufferedReader br = new BufferedReader(fileReader);
        String section = null;
        try {
            // Read the whole file
            String line;
            while ((line = br.readLine()) != null) {
                // Trim the line
                line = line.trim();

                // Ignore the line if it is blank or it is a comment
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                // If the current line starts with the section start token
                if (line.startsWith(_sectionStart)) {
                    Matcher m = _section.matcher(line);
                    // If the line matches the pattern for a section
                    if (m.matches()) {
                        section = m.group(1).trim();

                    } else {
                        DBSAT_Logger.dbsat_log(10, "The section " + line + " in the ini file " + path + " is not of a valid pattern.");
                        System.exit(1);
                    }
                } else if (section != null) {
                    Matcher m = _keyValue.matcher(line);

                    // If the line matches the pattern for an entry
                    if (m.matches()) {
                        String key = m.group(1).trim();
                        String value = m.group(2).trim();

                        //get the mapping for the current section
                        Map<String, String> kv = _entries.get(section);

                        // if the mapping does not exist we need to add it
                        if (kv == null) {
                            // put the mapping into the map of sections
                            _entries.put(section, kv = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
                        }
                        //check for multiple entries of same value
                        if (kv.get(key) != null) {
                            DBSAT_Logger.dbsat_log(10, key + " Already Exists in " + section);
                            System.exit(1);
                        }

                        // Add to the mapping the key & value
                        kv.put(key, value);
                    } else {
                        DBSAT_Logger.dbsat_log(10, "The key value " + line + " in the ini file " + path + " is not of a valid pattern.");
                        System.exit(1);
                    }
                } else {
                    DBSAT_Logger.dbsat_log(10, path + ": Format Error");
                    System.exit(1);
                }
            }
            // The check is on the accumulated map, so it ends the process only when no file read
            // so far has produced a key; a header-only file produces none, because a section is
            // created only by its first key.
            if (_entries.size() == 0) {
                DBSAT_Logger.dbsat_log(10, "Empty INI file found at " + path);
                System.exit(1);
            }

        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                DBSAT_Logger.dbsat_log(1, e.getLocalizedMessage());
            }
            // The reader is closed through br and then directly; closing an already closed
            // FileReader has no effect, and either failure is only logged.
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                DBSAT_Logger.dbsat_log(1, e.getLocalizedMessage());
            }
        }
    }
    
    /**
     * Each trimmed non-blank line becomes one rule in ignoreList; there is no comment syntax, so a
     * line starting with # is kept as a rule. The constructor builds the path relative to the
     * configuration file's directory.
     */
    public void loadIgnoreList(String filePath) throws IOException
    {
        File file = new File(filePath);
        if (filePath.length() == 0 || !file.exists()) {
            DBSAT_Logger.dbsat_log(10, "Ignore list file does not exist: " + filePath);
            System.exit(1);
        }
        
        BufferedReader br = new BufferedReader(new FileReader(filePath));
        try
        {            
            String line;
            while((line = br.readLine()) != null)
            {
                line = line.trim();
                if(line.isEmpty())
                {
                    continue;
                }
                ignoreList.add(line);
            }
            
        } finally
        {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                DBSAT_Logger.dbsat_log(1, e.getLocalizedMessage());
            }
        }
    }
    /*
     * load, compile and store regular experssions
     */
    public void compileRegex(){
        // Must run after the constructor, since it reads _entries and the Sensitive Categories
        // section, and before Discover, which reads only the compiled maps. Each pattern-file
        // section needs all three keys, a configured category and at least one non-blank pattern,
        // or the process exits.
        for (Map.Entry<String, Map<String, String>> entry : _entries.entrySet()) { // ini file (block)

            Map<String, String> innermap = entry.getValue();
            if (!innermap.containsKey(F_SEC_SENSITIVE_CATEGORY) || !innermap.containsKey(F_COL_NAME_PATTERN) || !innermap.containsKey(F_COL_COMMENT_PATTERN)) {
                DBSAT_Logger.dbsat_log(10, "Invalid INI file format at section : " + entry.getKey() + ".");
                System.exit(1);
            }

            boolean no_name = false, no_comment = false;
            String sensitiveCategory = innermap.get(F_SEC_SENSITIVE_CATEGORY);// classofsensitive
            // A category is validated only the first time it is seen; once either text map holds
            // it, it has already passed isValidClass.
            if ((class_text_pattern_name.get(sensitiveCategory) == null) && (class_text_pattern_comment.get(sensitiveCategory) == null)) {
                if (!isValidClass(sensitiveCategory)) {
                    DBSAT_Logger.dbsat_log(10, "Sensitive INI Error @ "
                            + entry.getKey() + ". " + F_SEC_SENSITIVE_CATEGORY + " " + sensitiveCategory + " is not recognized.");
                    System.exit(1);
                }
            }
            String namePattern = innermap.get(F_COL_NAME_PATTERN);
            String commentPattern = innermap.get(F_COL_COMMENT_PATTERN);

            if (namePattern == null || namePattern.isEmpty()) {
                no_name = true;
            }
            if (commentPattern == null || commentPattern.isEmpty()) {
                no_comment = true;
            }
            if (no_name && no_comment) {
                DBSAT_Logger.dbsat_log(10, "Sensitive INI Error in pattern in @" + entry.getKey() + "ERROR: No regex found.");
                System.exit(1);
            }
			// Check invalid regex
            try {
                // A blank pattern compiles as an empty regex, so only a non-blank one can fail
                // here; blank ones are kept out of the maps below, since an empty regex would find
                // a match in every column.
                Pattern.compile(namePattern);
            } catch (PatternSyntaxException e) {
                DBSAT_Logger.dbsat_log(10, "Sensitive INI Error in column name pattern @" + entry.getKey());
                System.exit(1);
            }
            try {
                Pattern.compile(commentPattern);
            } catch (PatternSyntaxException e) {
                DBSAT_Logger.dbsat_log(10, "Sensitive INI Error in column comment pattern @" + entry.getKey());
                System.exit(1);
            }
            // Patterns are grouped by category, then by section name in read order; a later
            // section naming the same category adds another entry, so one category can hold
            // several sensitive types.
            if (!no_name) {
                if (class_text_pattern_name.get(sensitiveCategory) == null) {
                    Map<String, String> type_pattern = new LinkedHashMap<String, String>();
                    type_pattern.put(entry.getKey(), namePattern);
                    class_text_pattern_name.put(sensitiveCategory, type_pattern);
                    DBSAT_Logger.dbsat_log(1, "Added Pattern for Name: "
                            + sensitiveCategory + ":" + entry.getKey() + ":" + namePattern);
                } else {
                    class_text_pattern_name.get(sensitiveCategory).put(entry.getKey(), namePattern);
                    DBSAT_Logger.dbsat_log(1, "Added Pattern for Name: "
                            + sensitiveCategory + ":" + entry.getKey() + ":" + namePattern);
                }
            }
            if (!no_comment) {
                if (class_text_pattern_comment.get(sensitiveCategory) == null) {
                    Map<String, String> type_pattern = new LinkedHashMap<String, String>();
                    type_pattern.put(entry.getKey(), commentPattern);
                    class_text_pattern_comment.put(sensitiveCategory, type_pattern);
                    DBSAT_Logger.dbsat_log(1, "Added Pattern for Comment: "
                            + sensitiveCategory + ":" + entry.getKey() + ":" + commentPattern);
                } else {
                    class_text_pattern_comment.get(sensitiveCategory).put(entry.getKey(), commentPattern);
                    DBSAT_Logger.dbsat_log(1, "Added Pattern for Comment: "
                            + sensitiveCategory + ":" + entry.getKey() + ":" + commentPattern);
                }
            }
        }

        String pattern = null;
        String category = null;
        try {
            // Every stored text is compiled with CASE_INSENSITIVE, so a pattern such as SSN also
            // matches ssn; the LinkedHashMap order kept here is the order Discover tries them in.
            for (Map.Entry<String, Map<String, String>> entry : class_text_pattern_name.entrySet()) {
                category = entry.getKey();
                Map<String, Pattern> type_compile = new LinkedHashMap<String, Pattern>();
                for (Map.Entry<String, String> type : entry.getValue().entrySet()) {
                    pattern = type.getValue();
                    if (pattern != null && !pattern.isEmpty()) {
                        DBSAT_Logger.dbsat_log(1, "Compiling pattern for Name" + category + ":" + type.getKey() + " : " + pattern);
                        type_compile.put(type.getKey(), Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
                    }
                }
                class_pattern_name.put(category, type_compile);
            }

            for (Map.Entry<String, Map<String, String>> entry : class_text_pattern_comment.entrySet()) {
                category = entry.getKey();
                Map<String, Pattern> type_compile = new LinkedHashMap<String, Pattern>();
                for (Map.Entry<String, String> type : entry.getValue().entrySet()) {
                    pattern = type.getValue();
                    if (pattern != null && !pattern.isEmpty()) {
                        DBSAT_Logger.dbsat_log(1, "Compiling pattern for Comment" + category + ":" + type.getKey() + " : " + pattern);
                        type_compile.put(type.getKey(), Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
                    }
                }
                class_pattern_comment.put(category, type_compile);
            }
        } catch (java.util.regex.PatternSyntaxException pse) {
            DBSAT_Logger.dbsat_log(10, "Regex invalid for sensitive category : " + category);
            DBSAT_Logger.dbsat_log(5, "Description: " + pse.getDescription() + "String : " + pse.getPattern());
            System.exit(1);
        }
    }
    
    // <editor-fold defaultstate="collapsed" desc="DB discovery variables">
    private static String sensitive_category = "";
    // ClassTablecolumn Map
    private static TreeMap<String, TreeMap<String, ArrayList<Column_Data>>> class_column_map = new TreeMap<String, TreeMap<String, ArrayList<Column_Data>>>();
    // TableColumn Map
    private static TreeMap<String, ArrayList<Column_Data>> table_column_map = new TreeMap<String, ArrayList<Column_Data>>();
    // Set of All tables scanned to find sensitive data (list of schema and tables scanned)
    private static HashMap<String, Stat> statList = new HashMap<String, Stat>();

    /**
     * Returns the live static map: upper-cased category -> schema.table -> detected columns,
     * sorted by category and then table name.
     */
    public static TreeMap<String, TreeMap<String, ArrayList<Column_Data>>> getSensitiveData(){
        return class_column_map;
    }
    /**
     * Returns the live static map of schema.table -> detected columns from every category, sorted
     * by key.
     */
    public static TreeMap<String, ArrayList<Column_Data>> getTableDetails(){
        return table_column_map;
    }
    
    /**
     * Counts distinct schema.table names passed to Discover, whether or not any column in them
     * matched.
     */
    public static int getTotalTableScanned(){
        return statList.size();
    }
    public static int getTotalTblSens(){
        return table_column_map.size();
    }
    
    public static ArrayList <String> getSchemaSens()
    {
        ArrayList <String> tmp = new ArrayList<>();
        for (String str: table_column_map.keySet()) {
            // The schema is the text before the first dot of the "schema.table" key.
            tmp.add(str.substring(0,str.indexOf(".")));
        }
        // The set drops repeated schemas and the sort gives alphabetical order, so keys HR.EMP,
        // HR.JOBS and APP.USERS give [APP, HR].
        Set<String> dup = new HashSet<>();
        dup.addAll(tmp);
        tmp.clear();
        tmp.addAll(dup);
        Collections.sort(tmp);
        return tmp;
    }
    
    /**
     * Adds up the entry counts of all table lists in table_column_map.
     */
    public static int getTotalColSens(){
        int total =0;
        for (List<Column_Data> list: table_column_map.values()) {
            total += list.size();
        }
        return total;
    }
    /**
     * Reads num_rows only from the first column of each table's list, so a table with three
     * detected columns and 1000 rows adds 1000, not 3000.
     */
    public static long getTotalRowSens(){
        long total = 0;
        for (List<Column_Data> list: table_column_map.values()) {
            total += list.get(0).num_rows;
        }
        return total;
    }
    /**
     * For each category returns [tables, columns, rows] in that order, counting rows once per
     * table as getTotalRowSens does; a category with HR.EMP (2 columns, 50 rows) and HR.JOBS (1
     * column, 10 rows) gives [2, 3, 60].
     */
    public static TreeMap<String, ArrayList<Long>> getclssmry(){
        TreeMap<String, ArrayList<Long>> smry = new TreeMap<>();
        for (Map.Entry<String, TreeMap<String,ArrayList<Column_Data>>> entry : class_column_map.entrySet()) {
            long tblcnt = entry.getValue().size();
            long colcnt = 0,numrows = 0;
            for (List<Column_Data> list: entry.getValue().values()) {
                colcnt += list.size();
                numrows += list.get(0).num_rows;
            }
            smry.put(entry.getKey(),new ArrayList<Long>());
            smry.get(entry.getKey()).add(tblcnt);
            smry.get(entry.getKey()).add(colcnt);
            smry.get(entry.getKey()).add(numrows);
        }
        return smry;
    }
    // Map which contains riskLevel and ArrayList of sensitive categories
    private static Map<Integer, ArrayList<String>> risk_sorted_classes = new TreeMap(Collections.reverseOrder());
    
    /**
     * Fills risk_sorted_classes, keyed by numeric risk level in descending order, with the
     * detected categories at each level, and returns the distinct risk values sorted by
     * RiskLevel.riskLevelComparator and joined with ", ". The map is only appended to, so
     * get_sorted_class is populated only after this runs, and a second call lists each category
     * again.
     */
    public static String getDetectedRisks(){
        String ret = "";
        Set<String> sensCategories = class_column_map.keySet();
        List<RiskLevel> riskLevels = new ArrayList<RiskLevel>();
        
        for(String cls : sensCategories){
            RiskLevel rl = RiskLevel.getInstance(get_class_status(cls));
            if(!riskLevels.contains(rl)) riskLevels.add(rl);
            if(!risk_sorted_classes.containsKey(rl.getRiskLevel())){
                risk_sorted_classes.put(rl.getRiskLevel(), new ArrayList<String>());
            }
            risk_sorted_classes.get(rl.getRiskLevel()).add(cls);
        }
        
        Collections.sort(riskLevels, RiskLevel.riskLevelComparator);
        for(RiskLevel r : riskLevels){
            if(ret.isEmpty()){
                ret = ret + r.getValue();
            }
            else{
                ret = ret + ", " + r.getValue();
            }
        }
        return ret;
    }
   
    public static Map<Integer, ArrayList<String>> get_sorted_class() {
        return risk_sorted_classes;
    }
    
    /**
     * Starts from RiskLevel.getLowestRisk and keeps any category level with a larger numeric
     * value, so with nothing detected the lowest risk is returned.
     */
    public static RiskLevel getHighestRiskLevel(){
        RiskLevel highestRL = RiskLevel.getLowestRisk();
        Set<String> classes = class_column_map.keySet();
        for(String cls : classes){
            DBSAT_Logger.dbsat_log(1, "Class : " + cls);
            RiskLevel riskLevel = RiskLevel.getInstance(get_class_status(cls));
            if(riskLevel.getRiskLevel() > highestRL.getRiskLevel()){
                highestRL = riskLevel;
            }
        }
        return highestRL;
    }
    
    /**
     * Joins the detected category names, upper-cased by Discover and sorted by the TreeMap, with
     * ", ".
     */
    public static String getDetectedClasses(){
        Set<String> classes = class_column_map.keySet();
        String ret = Arrays.toString( classes.toArray( new String[classes.size()] ));
        return ret.replace("[", "").replace("]", "");
    }
    
    /* IGNORE MECHANISM
     * Ignore rules have the form Schema[.Table[.Column]] and are matched
     * part by part against Schema.Table.Column. Quoted parts match exactly,
     * unquoted parts match case-insensitively.
     */
    public boolean isIgnored(String schema_name, String table_name, String column_name) {
        String target = schema_name + "." + table_name + "." + column_name;
        // Any single matching rule ignores the column; a rule with fewer parts covers everything
        // beneath it, so HR ignores every column of schema HR and HR.EMP every column of that
        // table.
        for (String string : ignoreList) {
            DBSAT_Logger.dbsat_log(1, "check to ignore " + target + "against " + string);
            if(string.isEmpty()) {
                continue;
            }
            if(isStringMatch(string, target)){
                DBSAT_Logger.dbsat_log(1, "Ignored " + target);
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the rule's dot-separated parts with the same positions in the target, and a rule
     * with more parts than the target never matches. A part starting with a double quote has all
     * its quotes removed and must match exactly; other parts ignore case. Rule hr."Emp" matches
     * target HR.Emp.SSN, because hr equals HR ignoring case and Emp equals Emp, but not
     * HR.EMP.SSN.
     */
    public boolean isStringMatch(String source, String target) {
        boolean isMatch = true;
        String[] sourceSubStrs = source.split("\\.");
        String[] targetSubStrs = target.split("\\.");
        
        if (sourceSubStrs.length > targetSubStrs.length) {
            return false;
        }

        for (int i = 0; i < sourceSubStrs.length; i++) {

            if (sourceSubStrs[i].startsWith("\"")) {
                sourceSubStrs[i] = sourceSubStrs[i].replaceAll("\"", "");
                // If Source String has "" quotes: exact patterns
                if (!sourceSubStrs[i].equals(targetSubStrs[i])) {
                    isMatch = false;
                    break;
                }
            } else {
                // If Source String has no quotes: case insensitive patterns
                if (!sourceSubStrs[i].equalsIgnoreCase(targetSubStrs[i])) {
                    isMatch = false;
                    break;
                }
            }
        }

        return isMatch;
    }
    /*
     * pass column name and comment
     * this method gets the details of sensitive columns
     * add data into table map, list of class column map
     * map(class1, set(table1, set(column1,column2)))
     */
    public boolean Discover(String target_name,
            String target_comment,
            String table_name,
            String schema_name,
            String type,
            String num_rows) {
       
        Column_Data newcol;
        String tbl_tmp;

        // Each call records the table in statList before matching, so getTotalTableScanned counts
        // scanned tables even when no column matches.
        if (statList.get(schema_name + "." + table_name) == null) {
            statList.put(schema_name + "." + table_name, new Stat());
        }
        DBSAT_Logger.dbsat_log(1, target_name + " " + target_comment);

        try {
            // Name patterns are tried first, category by category and type by type in compile
            // order; the first hit decides category and type and returns, so a column is filed
            // under at most one category per call. Comment patterns are tried only when no name
            // pattern matched.
            for (Map.Entry<String, Map<String, Pattern>> entry : class_pattern_name.entrySet()) { //loop for class
                for (Map.Entry<String, Pattern> type_elem : entry.getValue().entrySet()) {      //loop for type
                    Matcher m = type_elem.getValue().matcher(target_name);
                    if (m.find()) {
                        // The stored category is upper-cased, so keys in class_column_map may
                        // differ in case from the configuration; get_class_status still finds them
                        // because its map ignores case. sensitive_category is a static field
                        // overwritten on each match.
                        sensitive_category = entry.getKey().toUpperCase();
                        tbl_tmp = schema_name + "." + table_name;
                        newcol = new Column_Data(sensitive_category, target_name, target_comment, table_name, schema_name, type, num_rows, type_elem.getKey().toUpperCase());
                        
                        // This first branch creates both the category map and the table list, so
                        // the following null check only adds a list for a new table inside an
                        // existing category.
                        if(class_column_map.get(sensitive_category) == null) 
                        {
                            DBSAT_Logger.dbsat_log(1, "1.  Adding within class " + sensitive_category + " Table " + table_name);
                            class_column_map.put(sensitive_category, new TreeMap<String,ArrayList<Column_Data>>());//add map for class
                            class_column_map.get(sensitive_category).put(tbl_tmp, new ArrayList<Column_Data>());//add list of table                        
                        }
                        
                        if (class_column_map.get(sensitive_category).get(tbl_tmp) == null) {
                            DBSAT_Logger.dbsat_log(1, "2.  Adding within class " + sensitive_category + " Table " + schema_name+"."+table_name);
                            class_column_map.get(sensitive_category).put(tbl_tmp, new ArrayList<Column_Data>());//add list for table in class
                        }                        
                        
                        // columns already present in this class list are not added again
                        if (class_column_map.get(sensitive_category).get(tbl_tmp).contains(newcol)) {
                            // A duplicate still returns true but is added neither to
                            // sensitive_columns nor to table_column_map, so the three collections
                            // stay in step.
                            return true;
                        }
                        
                        
                        sensitive_columns.add(newcol);
                        class_column_map.get(sensitive_category).get(tbl_tmp).add(newcol);
                        DBSAT_Logger.dbsat_log(1, "Detected column by Name = " + target_name + " : " + target_comment + "... Matching Regex Found at: " + m.group() + ":" + m.start() + "Catgeory  = " + entry.getKey() + " Type = " + type_elem.getKey());
                                   // table data  
                        if (table_column_map.get(tbl_tmp) == null) {
                            table_column_map.put(tbl_tmp, new ArrayList<Column_Data>());//add list of table
                        }                                             
                        table_column_map.get(tbl_tmp).add(newcol);
                        return true;
                    }
                }
            }
            // A null or empty comment skips comment matching, so such a column can only be
            // detected by its name.
            if (target_comment != null && !target_comment.isEmpty()) {
                for (Map.Entry<String, Map<String, Pattern>> entry : class_pattern_comment.entrySet()) { //loop for class
                    for (Map.Entry<String, Pattern> type_elem : entry.getValue().entrySet()) {      //loop for type
                        Matcher m = type_elem.getValue().matcher(target_comment);
                        if (m.find()) {
                            sensitive_category = entry.getKey().toUpperCase();
                            tbl_tmp = schema_name + "." + table_name;
                            newcol = new Column_Data(sensitive_category, target_name, target_comment, table_name, schema_name, type, num_rows, type_elem.getKey().toUpperCase());
                             
                            
                            // For Class
                            if(class_column_map.get(sensitive_category) == null) 
                            {
                                DBSAT_Logger.dbsat_log(1, "3. Adding within class " + sensitive_category + " Table " + table_name);
                                class_column_map.put(sensitive_category, new TreeMap<String,ArrayList<Column_Data>>());//add map for class
                                class_column_map.get(sensitive_category).put(tbl_tmp, new ArrayList<Column_Data>());//add list of table                        
                            }
                            
                            if(class_column_map.get(sensitive_category).get(tbl_tmp) == null) 
                            {
                                DBSAT_Logger.dbsat_log(1, "4. Adding within class " + sensitive_category + " Table "+ table_name);
                                class_column_map.get(sensitive_category).put(tbl_tmp, new ArrayList<Column_Data>());
                            }

                            if(class_column_map.get(sensitive_category).get(tbl_tmp).contains(newcol))
                                return true;                             
                            
                            
                            sensitive_columns.add(newcol);
                            class_column_map.get(sensitive_category).get(tbl_tmp).add(newcol);
                            DBSAT_Logger.dbsat_log(1, "Detected column by Comment = " + target_name + " : " + target_comment + "... Matching Regex Found at: " + m.group() + ":" + m.start() + "Catgeory  = " + entry.getKey() + " Type = " + type_elem.getKey());
                            // add table data
                            
                            if (table_column_map.get(tbl_tmp) == null) {
                                table_column_map.put(tbl_tmp, new ArrayList<Column_Data>());//add list of table
                            }                                             
                            table_column_map.get(tbl_tmp).add(newcol);
                            return true;
                        }
                    }
                }
            }
        } catch (java.util.regex.PatternSyntaxException pse) {
            DBSAT_Logger.dbsat_log(10, "Regex Comparison Error");
            DBSAT_Logger.dbsat_log(5, "Description: " + pse.getDescription());
            return false;
        }
        return false;
    }
    // </editor-fold>

    private static List<Column_Data> sensitive_columns = new ArrayList<Column_Data>();
}
