/*
 * Connects to a database through the Oracle JDBC thin driver, reads instance metadata, and leaves
 * open a query that lists table columns with their comments, data types and row counts, for a
 * caller to read one row at a time. The constructor copies a positional argument array into static
 * fields and then calls getTargetData. getTargetData picks plain TCP or TCPS, password or wallet
 * login, and a net alias or a host/port/service address, checks the configured schemas, fills the
 * static metadata lists and runs the prepared column query. Callers then call getNextData until it
 * returns an empty list, read the static getters, and finish with closeDBConn. Because the state
 * is static, a second instance overwrites the first one's results, and many failures end the
 * process with System.exit(1).
 */
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import oracle.security.pki.OraclePKIProvider;

/**
 * Data Model for storing and
 * retrieving
 *
 */
class Model {

  //Conn to the remote DB
  private Connection m_DBConn = null;

  //The result of the query we have executed on the remote DB

  private static ResultSet Resultset = null;
  /*** Arguments to connect to the DB ***/
  private static String tnsadmin = null;
  private static String netservname = null;
  private static String serverIP = null;
  private static int port = -1;
  private static String sname = null;
  private static String seps_wallet_location = null;
  private static String username = null;
  private static String pwd = null;
  private static boolean isSSLEnabled = false;
  private static String trustStore = null;
  private static String trustStoreType = null;
  private static String trustStorePwd = null;
  private static String keyStore = null;
  private static String keyStoreType = null;
  private static String keyStorePwd = null;
  private static boolean isDNchkEnabled = false;
  private static String distinguished_name = null;
  private static String ssl_version = null;
  private static String ssl_cipher_algos = null;

  /**
   * Set in the constructor from whether the password and service-name arguments are null, these
   * two flags pick the connection branch in every pass of the getTargetData loop.
   */
  private static boolean use_SEPS_wallet = false;
  private static boolean use_netservname = false;

  /**
   * Stays a string and is bound unparsed to the query's single placeholder as the minimum
   * dt.num_rows, so the database does the conversion. The default "0" is always replaced by arg[5]
   * in the constructor.
   */
  static String num_rows = "0";

  /**
   * Both stay empty until getTargetData runs: DB_Ver takes the last matching banner row, and
   * statdate takes the oldest last_analyzed value.
   */
  static String DB_Ver ="";
  static String statdate ="";


  /**
   * Joins the column, column-comment, user and table dictionary views and keeps owners whose
   * oracle_maintained flag is 'N'. The join conditions on dt exist only in numRows_clause, which
   * is always what fills the trailing %s. This query is used when isHigherDBVersion returns true.
   */
  private final static String Col_Qry = "SELECT            " +
                                 "dtc.owner         Schema_Name,         " +
                                 "dtc.column_name   Column_Name,         " +
                                 "dtc.table_name    Table_Name,          " +
                                 "dcc.comments      Col_Comments,        " +
                                 "dtc.DATA_TYPE     Data_Type,           " +
                                 "dt.num_rows       Num_Rows             " +

      "FROM                                   " +
      "sys.DBA_TAB_COLUMNS dtc,                   " +
      "sys.DBA_COL_COMMENTS dcc,                  " +
      "sys.DBA_USERS du ,                         " +
      "sys.DBA_TABLES dt                          " +


      "WHERE dtc.owner     = du.username      " +
        "AND du.oracle_maintained='N'           " +
        "AND dtc.OWNER       =   dcc.OWNER      " +
        "AND dtc.table_name  =   dcc.table_name " +
        "AND dtc.COLUMN_NAME =   dcc.COLUMN_NAME %s ";

  /**
   * Has the same six output columns as Col_Qry, but drops built-in schemas through a fixed list of
   * owner names rather than the maintained flag. It is chosen when the version is null, 11 or
   * lower, or a 12.x that does not sort after 12.1.0.2.0.
   */
  private final static String Col_Qry_11G = "SELECT            " +
                                 "dtc.owner         Schema_Name,         " +
                                 "dtc.column_name   Column_Name,         " +
                                 "dtc.table_name    Table_Name,          " +
                                 "dcc.comments      Col_Comments,        " +
                                 "dtc.DATA_TYPE     Data_Type,           " +
                                 "dt.num_rows         Num_Rows           " +

      "FROM                                   " +
      "sys.DBA_TAB_COLUMNS dtc,               " +
      "sys.DBA_COL_COMMENTS dcc,              " +
      "sys.DBA_USERS du ,                     " +
      "sys.DBA_TABLES dt                      " +


      "WHERE dtc.owner NOT IN " +
               "('ANONYMOUS', 'CTXSYS', 'DBSNMP', 'EXFSYS',    " +
               "'LBACSYS', 'MDSYS', 'MGMT_VIEW', 'OLAPSYS', " +
               "'OWBSYS', 'ORDPLUGINS','ORDSYS', 'OUTLN', " +
               "'SI_INFORMTN_SCHEMA', 'SYS', 'SYSMAN', 'SYSTEM', " +
               "'TSMSYS', 'WK_TEST', 'WKSYS', 'WKPROXY', 'WMSYS'," +
               "'XDB','APEX_PUBLIC_USER', 'DIP', 'FLOWS_30000', " +
               "'FLOWS_FILES', 'MDDATA', 'ORACLE_OCM', " +
               "'SPATIAL_CSW_ADMIN_USR','SPATIAL_WFS_ADMIN_USR', " +
               "'XS$NULL') " +
        "AND dtc.owner       =   du.username    " +
        "AND dtc.OWNER       =   dcc.OWNER      " +
        "AND dtc.table_name  =   dcc.table_name " +
        "AND dtc.COLUMN_NAME =   dcc.COLUMN_NAME %s ";
  /*
   * Constructor - connect to the remote DB with the passed arguments
   */
  public Model(String arg[]) throws SQLException
  {
    // arg[2] picks the address form: when it is non-null, arg[0] is the host and arg[1] the port,
    // so {"db1","1521","ORCL",...} gives serverIP "db1", port 1521, sname "ORCL". When it is null,
    // arg[0] is the TNS admin directory and arg[1] the net alias. A non-numeric arg[1] throws
    // NumberFormatException, and the array needs at least 17 entries.
    tnsadmin = (arg[2] != null) ? null : arg[0];
    netservname = (arg[2] != null) ? null : arg[1];
    use_netservname = (arg[2] == null);
    serverIP = (arg[2] != null) ? arg[0] : null;
    port = (arg[2] != null) ? Integer.parseInt(arg[1]) : -1;
    sname = arg[2];
    // A null arg[4] (the password) selects the SEPS wallet: arg[3] is then the wallet directory.
    // Otherwise arg[3] is the user name.
    seps_wallet_location = (arg[4] != null) ? null : arg[3];
    use_SEPS_wallet = (arg[4] == null);
    username = (arg[4] != null) ? arg[3] : null;
    pwd = arg[4];
    // Stays a string. A value the database cannot convert shows up later as the SQLDataException
    // handled after the column query runs.
    num_rows = arg[5];
    // Boolean.parseBoolean returns true only for "true" in any letter case, so any other text
    // leaves SSL off, as does null.
    isSSLEnabled = (arg[6]!=null) ? Boolean.parseBoolean(arg[6]) : false;
    trustStore = arg[7];
    trustStoreType = arg[8];
    trustStorePwd = arg[9];
    keyStore = arg[10];
    keyStoreType = arg[11];
    keyStorePwd = arg[12];
    isDNchkEnabled = (arg[13] != null) ? Boolean.parseBoolean(arg[13]) : false;
    distinguished_name = arg[14];
    ssl_version = arg[15];
    ssl_cipher_algos = arg[16];
    if (use_SEPS_wallet)
    {
      DBSAT_Logger.dbsat_log(1,"Server Credentials" + serverIP + ":" + port +
                                               "/" + sname + " [Use of SSL is " + isSSLEnabled + "]");
      DBSAT_Logger.dbsat_log(1,"SEPS Wallet Location: <" + seps_wallet_location + ">");
    }
    else{
      DBSAT_Logger.dbsat_log(1,"Server Credentials" + serverIP + ":" + port +
                                               "/" + sname + " as " + username + " [Use of SSL is " + isSSLEnabled + "]");
    }
    /*
     * Get the data. A failing query closes the connection, as no caller gets an object to close.
     */
    try {
      getTargetData();
    } catch (SQLException e) {
      closeDBConn();
      throw e;
    }

  }
  /**
   * Is spliced into the %s of the column query. It adds the join to sys.DBA_TABLES and holds the
   * statement's only ? placeholder, which is bound to num_rows before execution.
   */
  private String numRows_clause = " AND dtc.table_name  =   dt.table_name AND dtc.owner = dt.owner AND dt.num_rows >=  ?";

  /**
   * The %s receives schema-list text from Controller.getSchemaList exactly as given, so that text
   * must already be a parenthesised SQL list. The second clause compares the upper-cased owner.
   */
  private String schemaCaseSensClause = " dtc.OWNER in %s ";
  private String schemaCaseInSensClause = " UPPER(dtc.OWNER) in %s ";

  /*
   * Connect to the remote DB and query the target
   * columns with the passed arguments
   */
  public void getTargetData() throws SQLException
  {
    // The loop ends through a break after a successful connection, or once both flags are set.
    // Only the wallet-mode failure paths set them, and each of those also flips isSSLEnabled, so
    // the next pass tries the other transport. Outside wallet mode, any SQLException from a
    // connection attempt ends the process instead.
    boolean triedNormalConn = false;
    boolean triedSSLConn = false;
    /*
     * Check if Oracle DB drivers are available
     *
     */

    try
    {Class.forName("oracle.jdbc.driver.OracleDriver");}
    catch(ClassNotFoundException exception)
    {
      DBSAT_Logger.dbsat_log(10,"Oracle Driver Class Not found Exception: " + exception.toString());
      // A missing driver class ends the process, because no later step can run without the driver.
      System.exit(1);
    }

    // DriverManager.setLoginTimeout is in seconds and applies to every later getConnection call in
    // the JVM, including the retries below.
    int loginTimeout = 5;
    DriverManager.setLoginTimeout(loginTimeout);

    // Trace in wallet mode with SSL requested: pass one fails on TCPS, sets triedSSLConn and turns
    // isSSLEnabled off. Pass two fails on TCP, sets triedNormalConn and turns isSSLEnabled back
    // on. Both flags are now true, so the loop exits with m_DBConn still null. There are at most
    // two passes.
    while(!(triedNormalConn && triedSSLConn))
    {
      DBSAT_Logger.dbsat_log(1,"Connection Loop");

      if(isSSLEnabled)
      {
        // Security.insertProviderAt places the PKI provider at position 3 of the JCA provider
        // list. On a later pass it returns -1 and adds nothing, because a provider of that name is
        // already installed.
        int pkiProviderLoc = 3;
        Properties systemProps = System.getProperties();


        String connect_URL = "";
        // With a wallet, only the wallet directory and the TCPS authentication service are set.
        // Otherwise the user, password and JSSE trust-store and key-store properties are set.
        if(use_SEPS_wallet)
        {
          /*
           * Set Wallet locations
           */
          systemProps.put("oracle.net.wallet_location",
                          "(SOURCE=(METHOD=file)(METHOD_DATA=(DIRECTORY="+seps_wallet_location+ ")))");
          systemProps.put("oracle.net.authentication_services","(TCPS)");
        }
        else
        {
          systemProps.put("user",username);
          systemProps.put("password",pwd);
          systemProps.put("javax.net.ssl.trustStore",trustStore);
          systemProps.put("javax.net.ssl.trustStoreType",trustStoreType);
          // The trust-store type must be non-null here, or equals throws NullPointerException.
          // Stores of type "SSO" get no password property, and neither does a store whose password
          // is null.
          if(!(trustStoreType.equals("SSO")))
            if(null != trustStorePwd)
            systemProps.put("javax.net.ssl.trustStorePassword",trustStorePwd);

          systemProps.put("javax.net.ssl.keyStore",keyStore);
          systemProps.put("javax.net.ssl.keyStoreType",keyStoreType);
          if(!(keyStoreType.equals("SSO")))
            if(null != keyStorePwd)
            systemProps.put("javax.net.ssl.keyStorePassword",keyStorePwd);
        }

        Security.insertProviderAt(new OraclePKIProvider(), pkiProviderLoc);

        // When DN checking is on, this property is set, and the URL below also carries
        // SSL_SERVER_CERT_DN with distinguished_name in quotes.
        if(isDNchkEnabled)
          systemProps.put("oracle.net.ssl_server_dn_match", "true");

        // The version and cipher-suite properties are added only when a non-empty value was given,
        // so the driver defaults apply otherwise.
        if(null != ssl_version && !ssl_version.isEmpty())
          systemProps.put("oracle.net.ssl_version", ssl_version);
        if(null != ssl_cipher_algos && !ssl_cipher_algos.isEmpty())
          systemProps.put("oracle.net.ssl_cipher_suites", ssl_cipher_algos);

        // getProperties returns the live JVM property object, so these keys become process-wide
        // and stay set for later passes. The tns_admin put below still takes effect for the same
        // reason.
        System.setProperties(systemProps);

        // The loop covers every JVM system property, not just the keys set above. It skips each
        // key that contains "password" in any letter case.
        Enumeration keys = systemProps.keys();
        while (keys.hasMoreElements())
        {
          String key = (String) keys.nextElement();
          if (!key.toLowerCase().contains("password"))
          {
            String value = (String) systemProps.get(key);
            DBSAT_Logger.dbsat_log(1,key + ": " + value + "\n");
          }
        }

        try{
          // There are three URL forms: the net alias with "/@", a TCPS descriptor with
          // SERVICE_NAME, and the same descriptor with a SECURITY section for the server DN. Each
          // success breaks out of the while loop, and the finally block still runs first.
          if (use_netservname) {
            /**
             * Example: String tnsname = "jdbc:oracle:thin:/@net-alias";
             */
            connect_URL = "jdbc:oracle:thin:/@" + netservname;
            DBSAT_Logger.dbsat_log(1,"Using connection URL : " + connect_URL);
            systemProps.put("oracle.net.tns_admin",tnsadmin);
            m_DBConn = DriverManager.getConnection(connect_URL, systemProps);
            break;
          }
          else if(!isDNchkEnabled)
          {
            /**
             * Example: String tnsurl =
             * "jdbc:oracle:thin:@(description=(address=(protocol=tcps)(port=2484)(host=<i.e.localhost/host>)
             *  )(connect_data=(service_name=ssl_svc)))"; * *
             */
            connect_URL = "jdbc:oracle:thin:@"
                          + "(DESCRIPTION="
                          + "(ADDRESS_LIST="
                          + "(ADDRESS=(PROTOCOL=tcps)(HOST="+serverIP+")(PORT="+port+")))"
                          + "(CONNECT_DATA=(SERVICE_NAME="+sname+")))";
            DBSAT_Logger.dbsat_log(1,"Using connection URL : " + connect_URL);
            m_DBConn = DriverManager.getConnection(connect_URL, systemProps);
            break;
          }
          else {
            /**
             * Example: String tnsurl =
             * "jdbc:oracle:thin:@(description=(address=(protocol=tcps)(port=2484)(host=<i.e.localhost/host>)
             *  )(connect_data=(service_name=ssl_svc))
             *  (SECURITY=(SSL_SERVER_CERT_DN=<server certificate DN>)))"; * *
             */
            connect_URL = "jdbc:oracle:thin:@"
                          + "(DESCRIPTION="
                          + "(ADDRESS_LIST="
                          + "(ADDRESS=(PROTOCOL=tcps)(HOST="+serverIP+")(PORT="+port+")))"
                          + "(CONNECT_DATA=(SERVICE_NAME="+sname+"))"
                          +"(SECURITY=(SSL_SERVER_CERT_DN=\""+distinguished_name+"\")))";
            DBSAT_Logger.dbsat_log(1,"Using connection URL : " + connect_URL);
            m_DBConn = DriverManager.getConnection(connect_URL, systemProps);

            break;
          }
        }
        catch(SQLException sse){
          DBSAT_Logger.dbsat_log(1,sse.getLocalizedMessage());
          // Error code 12514 gets one retry that puts sname into CONNECT_DATA as a SID instead of
          // a service name. The retry keeps the DN section when DN checking is on. Any other error
          // code goes to the else branch below.
          if(sse.getErrorCode()==12514)
          {
            DBSAT_Logger.dbsat_log(1,"Connection Failed - Retrying regarding \"" + sname + "\" as SID");
            /**
             * Set connection URL as below in case of missing / incorrect
             * system parameters during creation
             * Example: String tnsurl =
             * "jdbc:oracle:thin:@(description=(address=(protocol=tcps)(port=2484)(host=<i.e.localhost/host>)
             *  )(connect_data=(sid=ssl_svc)))"; * *
             */
            try{
              if(!isDNchkEnabled)
              {
                connect_URL = "jdbc:oracle:thin:@"
                              + "(DESCRIPTION="
                              + "(ADDRESS_LIST="
                              + "(ADDRESS=(PROTOCOL=tcps)(HOST="+serverIP+")(PORT="+port+")))"
                              + "(CONNECT_DATA=(SID="+sname+")))";
                DBSAT_Logger.dbsat_log(1,"Using connection URL : " + connect_URL);
                m_DBConn = DriverManager.getConnection(connect_URL,systemProps);
                break;
              }
              else {
                /**
                 * Example: String tnsurl =
                 * "jdbc:oracle:thin:@(description=(address=(protocol=tcps)(port=2484)(host=<i.e.localhost/host>)
                 *  )(connect_data=(sid=ssl_svc))
                 *  (SECURITY=(SSL_SERVER_CERT_DN=<server certificate DN>)))"; * *
                 */
                connect_URL = "jdbc:oracle:thin:@"
                              + "(DESCRIPTION=" 
                              +"(ADDRESS_LIST="
                              + "(ADDRESS=(PROTOCOL=tcps)(HOST="+serverIP+")(PORT="+port+")))"
                              + "(CONNECT_DATA=(SID="+sname+"))"
                              + "(SECURITY=(SSL_SERVER_CERT_DN=\""+distinguished_name+"\")))";
                DBSAT_Logger.dbsat_log(1,"Using connection URL : " + connect_URL);
                m_DBConn = DriverManager.getConnection(connect_URL, systemProps);
                break;
              }
            }
            catch(SQLException ssee)
            {
              // A failed SID retry ends the process for password logins. In wallet mode it marks
              // TCPS as tried and switches the next loop pass to plain TCP.
              if(!use_SEPS_wallet)
              {
                DBSAT_Logger.dbsat_log(1,ssee.getLocalizedMessage());
                DBSAT_Logger.dbsat_log(10,ssee.getErrorCode()+": Connection Failed - Check Log - Exiting");
                DBSAT_Logger.dbsat_printstack(ssee);
                System.exit(1);
              }
              else
              {
                triedSSLConn = true;
                isSSLEnabled = false;
                DBSAT_Logger.dbsat_log(1,"TCPS and wallet did not work");

              }
            }


          }
          else
          {
            // Same outcome as the failed SID retry: exit for password logins, or in wallet mode
            // mark TCPS as tried and fall back to TCP on the next pass.
            if(!use_SEPS_wallet)
            {
              DBSAT_Logger.dbsat_log(10,sse.getLocalizedMessage());
              System.exit(1);
            }
            else
            {
              triedSSLConn = true;
              isSSLEnabled = false;
              DBSAT_Logger.dbsat_log(1,"TCPS and wallet did not work");
            }
          }
        }
        finally
        {
          // This runs after every TCPS attempt, including a successful one, so the secrets are
          // blanked afterwards. pwd becomes "" here but null after a plain TCP attempt.
          pwd = "";
          trustStorePwd = "";
          keyStorePwd = "";
        }


      }
      else
      {
        DBSAT_Logger.dbsat_log(1," Not using SSL Parameters");

        try
        {
          // For a password login, the URL is either host:port/service or the net alias, and the
          // credentials are passed separately to getConnection.
          if(!use_SEPS_wallet)
          {
            /**
             * Connect with user name and password
             */
            DBSAT_Logger.dbsat_log(1," Not using Wallet");

            String tnsurl = "";
            if(!use_netservname)
            {
              /**
               * String tnsurl =
               * "jdbc:oracle:thin:@localhost:1521/ORCL";
               */
              DBSAT_Logger.dbsat_log(1," Not using TNS_ADMIN and Net Alias");
              // Example: serverIP "db1", port 1521, sname "ORCL" give
              // "jdbc:oracle:thin:@db1:1521/ORCL", where the slash makes "ORCL" a service name.
              tnsurl = "jdbc:oracle:thin:@" + serverIP + ":" + port + "/" + sname;
            }
            else
            {
              DBSAT_Logger.dbsat_log(1,"Using TNS ADMIN and Net Alias");
              // Points the driver at the directory from which the net alias in the URL is
              // resolved. The value is set process-wide.
              System.setProperty("oracle.net.tns_admin", tnsadmin);
              tnsurl = "jdbc:oracle:thin:@" + netservname;
              try
              {
                Class.forName("oracle.jdbc.OracleDriver");
              }
              catch (ClassNotFoundException excpn)
              {
                DBSAT_Logger.dbsat_log(1, "Could not load Oracle Driver");
              }
            }
            DBSAT_Logger.dbsat_log(1,"Connecting to " + tnsurl + " " + username);
            m_DBConn = DriverManager.getConnection(tnsurl, username, pwd);
            DBSAT_Logger.dbsat_log(1,"Connection Call completed");

            break;
          }
          else
          {
            /**
             * Connect using the SEPS wallet
             */
            DBSAT_Logger.dbsat_log(1," Using Wallet");

            // No user or password is passed for a wallet login. The "/@" form with an empty user
            // leaves the credentials to the wallet named by oracle.net.wallet_location.
            Properties systemProps = System.getProperties();

            String connect_URL = "";
            systemProps.put("oracle.net.wallet_location",
                            "(SOURCE=(METHOD=file)(METHOD_DATA=(DIRECTORY="+
                            seps_wallet_location+ ")))");
            if(!use_netservname)
            {
              DBSAT_Logger.dbsat_log(1," Not using TNS ADMIN and Net Alias");
              connect_URL = "jdbc:oracle:thin:/@"+
                             "(DESCRIPTION="+
                              "(ADDRESS_LIST="+
                              "(ADDRESS=(PROTOCOL=TCP)(HOST="+
                                 serverIP + ")(PORT="+port+")))"+
                              "(CONNECT_DATA=(SERVICE_NAME=" +
                                 sname + ")))";
            }
            else
            {
              DBSAT_Logger.dbsat_log(1,"Using TNS ADMIN and Net Alias");
              systemProps.put("oracle.net.tns_admin",tnsadmin);
              connect_URL = "jdbc:oracle:thin:/@" + netservname;

            }
            DBSAT_Logger.dbsat_log(1,connect_URL);
            // The whole JVM property set, including the wallet location just added, is passed as
            // the connection properties.
            m_DBConn = DriverManager.getConnection(connect_URL,systemProps);
            break;
          }
        } catch (SQLException e)
        {
          DBSAT_Logger.dbsat_log(5,"Error Code : " + e.getErrorCode() + " SQLException : " + e.getLocalizedMessage());
          // Unlike the TCPS branch, the SID retry here is attempted only for a host/port address,
          // so a net-alias failure goes straight to the else branch.
          if (e.getErrorCode() == 12514 && !use_netservname)
          {
            DBSAT_Logger.dbsat_log(10,"Connection Failed - Retrying regarding \"" + sname + "\" as SID.");

            try
            {
              if (!use_SEPS_wallet)
              {
                // The colon form host:port:sid addresses a SID, while the slash form of the first
                // attempt addresses a service name.
                m_DBConn = DriverManager.getConnection("jdbc:oracle:thin:@" + serverIP + ":" + port + ":" + sname, username, pwd);
                break;
              }
              else
              {
                Properties systemProps = System.getProperties();

                systemProps.put("oracle.net.wallet_location",
                                "(SOURCE=(METHOD=file)(METHOD_DATA=(DIRECTORY=" + seps_wallet_location + ")))");
                // Wallet form of the SID retry: it is the same descriptor as the first wallet
                // attempt, with SID in place of SERVICE_NAME.
                String connect_URL = "jdbc:oracle:thin:/@(DESCRIPTION=" +
                                     "(ADDRESS_LIST="+
                                     "(ADDRESS=(PROTOCOL=TCP)(HOST="+ serverIP + ")" +
                                              "(PORT="+port+")))"+
                                     "(CONNECT_DATA=(SID=" + sname + ")))";
                DBSAT_Logger.dbsat_log(1,connect_URL);
                m_DBConn = DriverManager.getConnection(connect_URL,systemProps);
                break;
              }
            }
            catch (SQLException i)
            {
              if (!use_SEPS_wallet)
              {
                DBSAT_Logger.dbsat_log(10,"SQLException : " + i.getLocalizedMessage());
                DBSAT_Logger.dbsat_log(10,i.getErrorCode() + "Connection Failed - Check Log - Exiting");
                DBSAT_Logger.dbsat_printstack(i);
                System.exit(1);
              }
              else
              {
                // In wallet mode, a failed TCP attempt marks TCP as tried and switches the next
                // pass to TCPS.
                triedNormalConn = true;
                isSSLEnabled = true;
                DBSAT_Logger.dbsat_log(1,"SID, TCP and wallet did not work");
              }
            }
          }
          else
          {
            if(!use_SEPS_wallet)
            {
              DBSAT_Logger.dbsat_log(10,e.getLocalizedMessage());
              System.exit(1);
            }
            else
            {
              triedNormalConn = true;
              isSSLEnabled = true;
              DBSAT_Logger.dbsat_log(1,"TCP and wallet did not work");
            }

          }
        }
        finally{
          // Runs after each plain TCP attempt. In wallet mode pwd was already null.
          pwd = null;
        }
      }

    }

    // Reached with a null connection only in wallet mode, after both TCP and TCPS have failed.
    if(null == m_DBConn)
    {
      DBSAT_Logger.dbsat_log(10,"Connection Failed - Verify the Database Connection Parameters and try again.");
      System.exit(1);
    }

    /*
     * Mode of ResultSet: insensitive
     * Concurrency: concur read only
     */
    Statement m_MetaStmt = null;


    // A single scroll-insensitive, read-only statement serves every metadata query below, and each
    // result set is closed before the statement runs its next query.
    m_MetaStmt = m_DBConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                         ResultSet.CONCUR_READ_ONLY);

    /*
     * Check if the schemas provided in
     * the configuration file are valid
     * Setting a ResultSet for pulling the DB metadata
     *     columns: Database Role | Platform Name | Name | Created | Archive Log
     *
     */
    ResultSet m_MetaSet = null;

    // The schema names from the configuration are checked before any metadata is read, and an
    // unknown name ends the process.
    if(!isSchemasValid(m_MetaStmt))
    {
        DBSAT_Logger.dbsat_log(10,"Invalid schemas present in the configuration file.");
        System.exit(1);
    }
    // Each row's five values are appended flat to DBmetainformation in the order role, platform,
    // name, created, log mode, so one database row adds five entries.
    m_MetaSet = m_MetaStmt.executeQuery("select database_role, PLATFORM_NAME, NAME , CREATED, LOG_MODE from sys.v_$database");
    while(m_MetaSet.next())
    {
      // we only have 5 columns of interest
      for (int j = 1; j <= 5; j++)
      {
        DBSAT_Logger.dbsat_log(1,m_MetaSet.getString(j));
        DBmetainformation.add(m_MetaSet.getString(j));
      }
    }
    m_MetaSet.close();

    // Check for container information
    try
    {
        ResultSet m_ContainerSet = null;
        // When the container query fails, the error is only logged. Otherwise each container adds
        // two more entries, con_id then name, after the five database entries.
        m_ContainerSet = m_MetaStmt.executeQuery("SELECT con_id, name FROM sys.V_$CONTAINERS WHERE con_id <> 0");

        while (m_ContainerSet.next())
        {
          // we only have 2 columns of interest
          for (int j = 1; j <= 2; j++)
          {
            DBSAT_Logger.dbsat_log(1,m_ContainerSet.getString(j));
            DBmetainformation.add(m_ContainerSet.getString(j));
          }
        }
        m_ContainerSet.close();
    }
    catch (SQLException cone)
    {
        DBSAT_Logger.dbsat_log(1,"No Container information found");
    }


    /*
     * Get the enabled security and vault options
     */
    ResultSet m_SecOptSet = null;

    // Collects the option names containing SECURITY or VAULT, in any letter case, whose VALUE is
    // 'TRUE'.
    m_SecOptSet = m_MetaStmt.executeQuery("select parameter from sys.v_$option where (upper(parameter) like '%SECURITY%' OR upper(parameter) like '%VAULT%') and VALUE = 'TRUE'");
    while(m_SecOptSet.next())
    {
      DBSAT_Logger.dbsat_log(1,m_SecOptSet.getString(1));
      SecurityOption.add(m_SecOptSet.getString(1));
    }
    m_SecOptSet.close();

    /*
     * Get Oracle Version
     */
    ResultSet  m_DBVerBanner = null;
    /*
     * Pull out the Version related
     * data with magic keyword - "ORACLE"
     *
     */
    m_DBVerBanner =  m_MetaStmt.executeQuery("SELECT banner FROM sys.v_$version WHERE UPPER(banner) LIKE 'ORACLE%'");
    // When several banner rows match, the last one read wins. With no match, DB_Ver keeps its
    // earlier value.
    while(m_DBVerBanner.next())
    {
      DB_Ver = m_DBVerBanner.getString(1);
      DBSAT_Logger.dbsat_log(1,"Banner tag : " + DB_Ver);
    }
    m_DBVerBanner.close();

    String DBVerNum = null;
    ResultSet m_DBVerSet = null;
    // With no row, DBVerNum stays null, which makes isHigherDBVersion return false and selects the
    // older query.
    m_DBVerSet = m_MetaStmt.executeQuery("SELECT version FROM sys.v_$instance");
    while(m_DBVerSet.next())
    {
      DBVerNum = m_DBVerSet.getString(1);
    }
    m_DBVerSet.close();

    DBSAT_Logger.dbsat_log(1,"Database version : " + DBVerNum);

    ResultSet statdateSet = null;
    // MIN always returns one row, so next() succeeds, but the value is null when no table has been
    // analyzed.
    statdateSet = m_MetaStmt.executeQuery("select min(last_analyzed) from sys.DBA_TABLES");
    if(statdateSet.next())
    {
      statdate = statdateSet.getString(1);
    }
    statdateSet.close();

    /*
     * Statement type: Prepared
     */
    String[] schemaList = Controller.getSchemaList();
    // Example: schemaList {"('HR')", null} gives " AND (  dtc.OWNER in ('HR')  )". If both entries
    // are set, " OR " and the upper-cased clause are inserted before the closing parenthesis. A
    // null schemaList adds no filter.
    String schemaQry = "";
    if(schemaList != null)
    {
        schemaQry = schemaQry + " AND ( ";
        if(schemaList[0] != null)
        {
            schemaQry = schemaQry+ schemaCaseSensClause;
            schemaQry = String.format(schemaQry, schemaList[0]);
        }
        if(schemaList[1] != null)
        {
           if(schemaList[0] != null)
            schemaQry = schemaQry + " OR ";
            schemaQry = schemaQry + schemaCaseInSensClause;
            schemaQry = String.format(schemaQry, schemaList[1]);
        }
        schemaQry = schemaQry + " )";
    }
    String qry_new ="";
    // The schema filter is appended after the formatted query, so it follows the join and
    // row-count conditions.
    if(isHigherDBVersion(DBVerNum))
    {
      qry_new = String.format(Col_Qry, numRows_clause) + schemaQry;
    }
    else
    {
      qry_new = String.format(Col_Qry_11G, numRows_clause) + schemaQry;
    }


    DBSAT_Logger.dbsat_log(1,"Executing prepare statement for " + qry_new);
    PreparedStatement selectCols = m_DBConn.prepareStatement(qry_new,
                                                              ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                              ResultSet.CONCUR_READ_ONLY);

    DBSAT_Logger.dbsat_log(1,"Statement Prepared");
    // Binds num_rows to the only placeholder, which sits in numRows_clause, so the prepared
    // statement needs exactly this one parameter.
    selectCols.setString(1, num_rows);

    DBSAT_Logger.dbsat_log(1,selectCols.toString());

      try
      {
            // The result set is kept in a static field and left open for getNextData, so neither
            // it nor selectCols is closed here.
            Resultset = selectCols.executeQuery();
      }
      catch (SQLDataException e)
      {
          // Code 1426 gets an extra message about MINROWS. Every SQLDataException ends the
          // process, while other SQLExceptions reach the constructor, which closes the connection
          // and rethrows.
          if(e.getErrorCode() == 1426)
            DBSAT_Logger.dbsat_log(10,"Invalid value for MINROWS in configuration file.");
          DBSAT_Logger.dbsat_log(10,e.getLocalizedMessage());
          DBSAT_Logger.dbsat_printstack(e);
          System.exit(1);
      }
      DBSAT_Logger.dbsat_log(1,"Oracle DB connect and query exec completed.");
  }

    /*
    * Checks for the version of the db.
    * Versions after 12.1.0.2.0 are considered
    * as higher version; 11 and below are not
    */
    private boolean isHigherDBVersion (String dbVersion)
    {
        DBSAT_Logger.dbsat_log(1,"DB version : " + dbVersion);
        if(dbVersion == null) return false;
        String b = dbVersion.split("\\.")[0];
        if(b != null)
        {
             // Examples: "11.2.0.4.0" gives 11 and returns false, and "19.3.0.0.0" returns true.
             // "12.1.0.2.0" compares equal and returns false, while "12.2.0.1.0" sorts after it
             // and returns true. A non-numeric first part throws NumberFormatException.
             int v = Integer.parseInt(b);
             if(v <=11) return false;
             else if(v > 12) return true;
        }
        // for 12.x, only versions sorting after 12.1.0.2.0 are considered higher
        if(dbVersion.compareTo("12.1.0.2.0") >= 1)
            return true;
        return false;
    }
  /*
   * Checks whether all the schemas provided in
   * the configuration file are present in the database
   *
   */
  public boolean isSchemasValid(Statement metaStmt) throws SQLException
  {
    List<String> usSchemas;
    // A null list from Controller.getSchemas means no schemas were configured, so the check passes
    // without querying the database.
    usSchemas = Controller.getSchemas();
    boolean isValid = true;
    if(usSchemas == null) return isValid;
    ResultSet dbSchemas = null;
    try
    {
    dbSchemas = metaStmt.executeQuery("SELECT distinct(username) FROM sys.dba_users");
    // An empty user list marks the configuration invalid.
    if(!dbSchemas.next())
    {
        isValid = false;
        DBSAT_Logger.dbsat_log(1,"List of Schemas in the database is null.");
    }
    else
    {
        // Every database user name goes into two sets: one with exact ordering, and one with
        // String.CASE_INSENSITIVE_ORDER for unquoted names.
        Set<String> dbSchemasSet = new TreeSet<String>();
        Set<String> dbSchemasSetCaseInSens = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        do{
          String schemaName=dbSchemas.getString(1);
          dbSchemasSet.add(schemaName);
          dbSchemasSetCaseInSens.add(schemaName);
        } while(dbSchemas.next());
        Set<String> caseSensUSSchemas = new TreeSet<String>();
        Set<String> caseInSensUSSchemas = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
         for(String schema: usSchemas){
           // A name in double quotes has all its leading and trailing quotes stripped and must
           // match exactly, so "\"hr\"" needs a user named hr. An unquoted name matches in any
           // letter case, so "hr" matches HR.
           if(schema.startsWith("\"")){
             schema = schema.replaceAll("^\"+|\"+$", "");
             caseSensUSSchemas.add(schema);
           }
           else{
             caseInSensUSSchemas.add(schema);
           }
         }
        // Find diff
        caseSensUSSchemas.removeAll(dbSchemasSet);
        // After removeAll, the entries left are configured names with no matching user, and any
        // leftover makes the result false.
        if(!caseSensUSSchemas.isEmpty()){
            isValid &= false;
        }
        caseInSensUSSchemas.removeAll(dbSchemasSetCaseInSens);
        if(!caseInSensUSSchemas.isEmpty()){
            isValid &= false;
        }
        if(!isValid){
          // The two leftover sets are merged only so that one log line can list every unknown
          // name.
          caseInSensUSSchemas.addAll(caseSensUSSchemas);
          DBSAT_Logger.dbsat_log(10,"Invalid schemas : "+ caseInSensUSSchemas.toString());
        }

        DBSAT_Logger.dbsat_log(1,"Is schemas list valid : "+ isValid);
    }

    return isValid;
}finally{
    // Only the result set is closed, and a close failure is just logged. The statement stays open
    // for the metadata queries that follow in getTargetData.
    try
    {
        if (dbSchemas != null)
          dbSchemas.close();
    }
    catch (SQLException e)
    {
      DBSAT_Logger.dbsat_log(1,e.getLocalizedMessage());
    }

}
}
  /**
   * These lists are static. getNextData clears and refills the same row list on each call, so a
   * list returned earlier changes on the next call.
   */
  private static ArrayList<String> row = new ArrayList<String>();
  private static ArrayList<String> DBmetainformation = new ArrayList<String>();
  private static ArrayList<String> SecurityOption = new ArrayList<String>();



  /*
   * We have already executed the query
   * This function walks the returned data one
   * row at a time - starting with the first
   */
  public static ArrayList<String> getNextData() throws SQLException
  {
    // Empty the array list for new data
    row.clear();

    // getTargetData must have run first to set Resultset. After the last row, next() is false and
    // an empty list is returned, which is the end-of-data signal.
    if(Resultset.next())
    {
      // The log shows only the first five columns. The returned row holds all six in query order:
      // schema, column, table, comments, data type, num_rows.
      DBSAT_Logger.dbsat_log(1,"Retrieved row: " + Resultset.getString(1) + " " + Resultset.getString(2) + " "+
                 Resultset.getString(3) + " " + Resultset.getString(4) + " " + Resultset.getString(5));


      // 6 is the number of values we get out of 1 row in the DB
      for(int i=1;i<=6;i++)
      {
        String column = Resultset.getString(i);
        row.add(column);
      }
    }

    // Return the data
    return row;
  }

  public static ArrayList<String> getMetaInfo()
  {
    // Returns the live list in the flat layout of five database values followed by con_id/name
    // pairs.
    return DBmetainformation;
  }

  public static String[] getSecurityOptions()
  {
      // Copies the collected option names into a new array, so changes to the array do not reach
      // the list.
      return SecurityOption.toArray(new String[SecurityOption.size()]);
  }

  public static String getDBVersion()
  {
    return DB_Ver;
  }
  public static String getStatDate()
  {
    return statdate;
  }
  /*
   * Closes the the DB conn once tasks are over
   */
  public void closeDBConn()
  {
    // Skips closing when no connection was made. A failure while closing ends the process. The
    // constructor also calls this when getTargetData throws.
    try
    {
      if(m_DBConn != null)
        m_DBConn.close();
    }
    catch(SQLException e){
      DBSAT_Logger.dbsat_printstack(e);
      DBSAT_Logger.dbsat_log(10,"Exception while closing the DB connection " + e.getLocalizedMessage() + ". Cause : " + e.getCause() );
      System.exit(1);
    }

  }
}
