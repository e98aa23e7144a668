/*
 * Stand-in for the database maker's JDBC thin driver, whose jar cannot be had here.
 * It accepts jdbc:oracle:thin: URLs and hands each connection on to the stand-in database
 * server, an H2 TCP server (stubs/db/start.sh):
 *   @host:port/service and @host:port:sid      become jdbc:h2:tcp://host:port/<service or sid>
 *   @(DESCRIPTION=...(PROTOCOL=tcp|tcps)...)   the same, over TLS (jdbc:h2:ssl:) for tcps
 *   @alias                                     the descriptor of alias in tnsnames.ora
 * A leading "/" before the "@" is allowed. The user and password of the call are used; without
 * them, those of the stand-in wallet: a directory named by oracle.net.wallet_location that holds
 * wallet.properties (user, password, and for TCPS store and store_password, a PKCS12 store in
 * that directory). SSL versions and cipher suites are not applied.
 */
package oracle.jdbc.driver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.h2.api.ErrorCode;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:";
    /** The server's error for an unknown service name, on which the program retries as a SID. */
    private static final int UNKNOWN_SERVICE = 12514;
    private static final Pattern EASY_CONNECT = Pattern.compile("(?://)?([^:/()]+):(\\d+)[/:](.+)");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String target = url.substring(PREFIX.length());
        if (target.startsWith("/")) {
            target = target.substring(1);
        }
        if (!target.startsWith("@")) {
            throw new SQLException("Invalid connection URL: " + url);
        }
        target = target.substring(1).trim();

        String protocol = "tcp";
        String host, port, database, serverDn = null;
        Matcher easy = EASY_CONNECT.matcher(target);
        if (easy.matches()) {
            host = easy.group(1);
            port = easy.group(2);
            database = easy.group(3);
        } else {
            String descriptor = target.startsWith("(") ? target : lookUp(target, setting(info, "oracle.net.tns_admin"));
            protocol = part(descriptor, "PROTOCOL");
            host = part(descriptor, "HOST");
            port = part(descriptor, "PORT");
            database = part(descriptor, "SERVICE_NAME");
            if (database == null) {
                database = part(descriptor, "SID");
            }
            serverDn = part(descriptor, "SSL_SERVER_CERT_DN");
        }
        if (host == null || port == null || database == null) {
            throw new SQLException("No host, port and service name or SID in " + target);
        }

        String walletDir = part(setting(info, "oracle.net.wallet_location"), "DIRECTORY");
        Properties wallet = walletDir == null ? null : readWallet(walletDir);
        Properties credentials = new Properties();
        Properties source = info.getProperty("user") != null || wallet == null ? info : wallet;
        for (String key : new String[] {"user", "password"}) {
            if (source.getProperty(key) != null) {
                credentials.setProperty(key, source.getProperty(key));
            }
        }

        String transport = "tcp";
        if ("tcps".equalsIgnoreCase(protocol)) {
            transport = "ssl";
            boolean dnMatch = Boolean.parseBoolean(setting(info, "oracle.net.ssl_server_dn_match"));
            // Unlike the real driver, which keeps TLS settings per connection, this replaces the
            // JVM-wide default context. Each tcps connect therefore changes it for every later TLS
            // user in the process.
            SSLContext.setDefault(tlsContext(info, wallet, walletDir, dnMatch ? serverDn : null));
        }
        String h2Url = "jdbc:h2:" + transport + "://" + host + ":" + port + "/" + database + ";NON_KEYWORDS=VALUE";
        try {
            return org.h2.Driver.load().connect(h2Url, credentials);
        } catch (SQLException e) {
            // Only this H2 error gets an Oracle-style code. Any other failure keeps H2's codes,
            // unlike the real driver, which reports Oracle error numbers.
            if (e.getErrorCode() == ErrorCode.REMOTE_DATABASE_NOT_FOUND_1) {
                throw new SQLException("No database for service " + database + " at " + host + ":" + port,
                        e.getSQLState(), UNKNOWN_SERVICE, e);
            }
            throw e;
        }
    }

    /** A setting from the connection's properties, else from the system properties. */
    private static String setting(Properties info, String key) {
        String value = info.getProperty(key);
        return value != null ? value : System.getProperty(key);
    }

    /** The value of the first (KEY=value) in a descriptor, without quotes; null if absent. */
    private static String part(String descriptor, String key) {
        if (descriptor == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^()]*?)\\s*\\)", Pattern.CASE_INSENSITIVE)
                .matcher(descriptor);
        return m.find() ? m.group(1).replaceAll("^\"|\"$", "") : null;
    }

    /** The descriptor of a net service name in tnsnames.ora, as "alias[, alias] = (DESCRIPTION=...)". */
    private static String lookUp(String alias, String tnsAdmin) throws SQLException {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(String.valueOf(tnsAdmin), "tnsnames.ora")),
                    StandardCharsets.UTF_8).replaceAll("#.*", "");
        } catch (IOException | InvalidPathException e) {
            throw new SQLException("Cannot read tnsnames.ora in " + tnsAdmin, e);
        }
        String names = null;
        int depth = 0, start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (depth == 0 && c == '=') {
                names = text.substring(start, i);
                start = i + 1;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                for (String name : String.valueOf(names).split(",")) {
                    if (name.trim().equalsIgnoreCase(alias)) {
                        return text.substring(start, i + 1);
                    }
                }
                start = i + 1;
            }
        }
        throw new SQLException("Net service name " + alias + " is not in " + tnsAdmin + "/tnsnames.ora");
    }

    private static Properties readWallet(String dir) throws SQLException {
        Properties wallet = new Properties();
        try (InputStream in = new FileInputStream(Paths.get(dir, "wallet.properties").toFile())) {
            wallet.load(in);
        } catch (IOException | InvalidPathException e) {
            throw new SQLException("Cannot open the wallet in " + dir, e);
        }
        return wallet;
    }

    /**
     * The TLS context for a tcps connection, from the javax.net.ssl trust and key stores of the
     * connection or the system, else from the wallet's store. With serverDn, the server
     * certificate's subject must be that name.
     */
    private static SSLContext tlsContext(Properties info, Properties wallet, String walletDir, String serverDn)
            throws SQLException {
        try {
            String[] trustStore = store(info, wallet, walletDir, "trustStore");
            String[] keyStore = store(info, wallet, walletDir, "keyStore");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(trustStore));
            X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(keyStore), keyStore == null ? null : chars(keyStore[2]));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), new TrustManager[] {
                    serverDn == null ? trustManager : new DnMatch(trustManager, new X500Principal(serverDn))}, null);
            return context;
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new SQLException("Cannot set up TLS: " + e.getMessage(), e);
        }
    }

    /** The file, type and password of the trust or key store; null if none is set. */
    private static String[] store(Properties info, Properties wallet, String walletDir, String kind) {
        String file = setting(info, "javax.net.ssl." + kind);
        if (file != null) {
            return new String[] {file, setting(info, "javax.net.ssl." + kind + "Type"),
                    setting(info, "javax.net.ssl." + kind + "Password")};
        }
        if (wallet == null || wallet.getProperty("store") == null) {
            return null;
        }
        return new String[] {Paths.get(walletDir, wallet.getProperty("store")).toString(), "PKCS12",
                wallet.getProperty("store_password")};
    }

    private static KeyStore load(String[] store) throws GeneralSecurityException, IOException {
        if (store == null) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance(store[1] != null ? store[1] : KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(store[0])) {
            keyStore.load(in, chars(store[2]));
        }
        return keyStore;
    }

    private static char[] chars(String password) {
        return password == null ? null : password.toCharArray();
    }

    /** Trusts a server only when its certificate is trusted and its subject is the expected name. */
    private static class DnMatch implements X509TrustManager {
        private final X509TrustManager trusted;
        private final X500Principal subject;

        DnMatch(X509TrustManager trusted, X500Principal subject) {
            this.trusted = trusted;
            this.subject = subject;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trusted.checkServerTrusted(chain, authType);
            if (!chain[0].getSubjectX500Principal().equals(subject)) {
                throw new CertificateException("Server certificate " + chain[0].getSubjectX500Principal()
                        + " does not match " + subject);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trusted.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trusted.getAcceptedIssuers();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
