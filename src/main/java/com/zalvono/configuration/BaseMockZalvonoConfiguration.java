package com.zalvono.configuration;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Mock for the base zalvono configuration to use in unit tests
 *
 */
public abstract class BaseMockZalvonoConfiguration extends BaseZalvonoConfiguration {
  /**
   * Database name appended to the JDBC URL in reset; it is final, so each reset rebuilds the URL
   * for the same database.
   */
  public final String databaseName;

  /**
   * Returned by homeDirectory and also used as the initial configurationDirectory.
   */
  public final Path homeDirectory;

  /**
   * Null until a test assigns it; reset clears it back to null.
   */
  public String authenticationToken;

  public Path configurationDirectory;

  /**
   * Idle timeout in milliseconds: 2 minutes gives 120000.
   */
  public long databaseConnectionIdleTimeout = TimeUnit.MINUTES.toMillis(2);

  /**
   * Maximum connection lifetime in milliseconds: 4 minutes gives 240000.
   */
  public long databaseConnectionMaxLifetime = TimeUnit.MINUTES.toMillis(4);

  public int databaseConnectionMinimumIdle = -1;

  /**
   * Connection timeout in milliseconds: 2 seconds gives 2000.
   */
  public long databaseConnectionTimeout = TimeUnit.SECONDS.toMillis(2);

  /**
   * Held as a String because the accessor it backs returns a String.
   */
  public String databaseHealthCheckMilliseconds = "250";

  public int databaseMaximumPoolSize = 10;

  public String databaseMySQLConnectorVersion = "8.0.33";

  public boolean databaseMySQLEnforceUTF8 = false;

  public String databasePassword;

  public String databaseRootPassword;

  public String databaseRootUsername;

  public String databaseTransactionIsolation = "TRANSACTION_READ_COMMITTED";

  /**
   * Set only by reset, where it selects which URL template is used.
   */
  public String databaseType;

  public String databaseURL;

  public String databaseUsername;

  public int httpPort = 8080;

  public int httpReadTimeout;

  public String license;

  public String licenseId = "00000000-0000-0000-0000-000000000000";

  public String propertyPrefix;

  public String proxyHost;

  public String proxyPassword;

  public int proxyPort;

  public String proxyUsername;

  /**
   * The accessor returns this same map, so entries a caller adds through the returned map show up
   * in later calls.
   */
  public Map<String, String> searchIndexConfiguration = new HashMap<>();

  public URI[] searchServers;

  public boolean searchSniffer = true;

  public boolean silentMode = false;

  /**
   * databaseName must be assigned before reset runs, because reset builds the URL from it; an
   * unsupported "database.type" makes this constructor throw.
   */
  public BaseMockZalvonoConfiguration(String dbName, Path homeDir) {
    this.databaseName = dbName;
    this.homeDirectory = homeDir;
    this.configurationDirectory = homeDir;
    reset();
  }

  @Override
  public String authenticationToken() {
    return authenticationToken;
  }

  @Override
  public Path configurationDirectory() {
    return configurationDirectory;
  }

  @Override
  public Path configurationFile() {
    // No file backs this configuration.
    return null;
  }

  @Override
  public long databaseConnectionIdleTimeout() {
    return databaseConnectionIdleTimeout;
  }

  @Override
  public long databaseConnectionMaxLifetime() {
    return databaseConnectionMaxLifetime;
  }

  @Override
  public int databaseConnectionMinimumIdle() {
    return databaseConnectionMinimumIdle;
  }

  @Override
  public long databaseConnectionTimeout() {
    return databaseConnectionTimeout;
  }

  @Override
  public String databaseHealthCheckMilliseconds() {
    return databaseHealthCheckMilliseconds;
  }

  @Override
  public int databaseMaximumPoolSize() {
    return databaseMaximumPoolSize;
  }

  @Override
  public boolean databaseMySQLEnforceUTF8() {
    return databaseMySQLEnforceUTF8;
  }

  @Override
  public String databasePassword() {
    return databasePassword;
  }

  @Override
  public String databaseRootPassword() {
    return databaseRootPassword;
  }

  @Override
  public String databaseRootUsername() {
    return databaseRootUsername;
  }

  @Override
  public String databaseTransactionIsolation() {
    return databaseTransactionIsolation;
  }

  @Override
  public String databaseURL() {
    return databaseURL;
  }

  @Override
  public String databaseUsername() {
    return databaseUsername;
  }

  @Override
  public boolean delete(String... keys) {
    // Nothing is stored, so nothing is deleted and false is reported for any keys.
    return false;
  }

  @Override
  public Path homeDirectory() {
    return homeDirectory;
  }

  @Override
  public int httpPort() {
    return httpPort;
  }

  @Override
  public int httpReadTimeout() {
    return httpReadTimeout;
  }

  @Override
  public String license() {
    return license;
  }

  @Override
  public String licenseId() {
    return licenseId;
  }

  @Override
  public String propertyPrefix() {
    return propertyPrefix;
  }

  @Override
  public String proxyHost() {
    return proxyHost;
  }

  @Override
  public String proxyPassword() {
    return proxyPassword;
  }

  @Override
  public int proxyPort() {
    return proxyPort;
  }

  @Override
  public String proxyUsername() {
    return proxyUsername;
  }

  /**
   * There is no source to reload from.
   */
  @Override
  public void reload() {
  }

  public void reset() {
    authenticationToken = null;

    databaseType = System.getProperty("database.type") == null ? "mysql" : System.getProperty("database.type");
    switch (databaseType) {
      case "mysql":
        databaseURL = "jdbc:mysql://localhost:3306/" + databaseName + "?serverTimezone=UTC&useSSL=false";
        break;
      case "postgresql":
        databaseURL = "jdbc:postgresql://localhost:5432/" + databaseName + "?stringtype=unspecified";
        break;
      default:
        // Any type other than the two names above fails fast, so a mistyped system property stops
        // the test setup.
        throw new IllegalArgumentException("Invalid database setting [" + databaseType + "]");
    }
    databaseUsername = "dev";
    databasePassword = "dev";
  }

  @Override
  public Map<String, String> searchIndexConfiguration() {
    return searchIndexConfiguration;
  }

  @Override
  public URI[] searchServers() {
    return searchServers;
  }

  @Override
  public boolean searchSniffer() {
    return searchSniffer;
  }

  @Override
  public boolean silentMode() {
    return silentMode;
  }

  @Override
  public boolean update(Map<String, Object> values) {
    // Reports success without storing the values.
    return true;
  }
}
