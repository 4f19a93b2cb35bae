package com.zalvono.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This loads a Java Properties formatted text configuration file and sets its fields based on the properties it finds.
 */
public abstract class BasePropertiesFileZalvonoConfiguration extends BaseZalvonoConfiguration {

  private static final Logger logger = LoggerFactory.getLogger(BasePropertiesFileZalvonoConfiguration.class);

  protected final ConfigurationParameters parameters;

  public String authenticationToken;

  public Path configurationDirectory;

  public Path configurationFile;

  public long databaseConnectionIdleTimeout;

  public long databaseConnectionMaxLifetime;

  public int databaseConnectionMinimumIdle;

  public long databaseConnectionTimeout;

  public String databaseHealthCheckMilliseconds;

  public int databaseMaximumPoolSize;

  public boolean databaseMySQLEnforceUTF8;

  public String databasePassword;

  public String databaseRootPassword;

  public String databaseRootUsername;

  public String databaseTransactionIsolation;

  public String databaseURL;

  public String databaseUsername;

  public Path homeDirectory;

  public int httpPort;

  public int httpReadTimeout;

  public String license;

  public String licenseId;

  public String proxyHost;

  public String proxyPassword;

  public int proxyPort;

  public String proxyUsername;

  public Map<String, String> searchIndexConfiguration;

  public URI[] searchServers;

  public boolean searchSniffer;

  public boolean silentMode;

  /**
   * Runs the full load in the constructor, so a missing directory, file or required property fails
   * construction with an IllegalArgumentException.
   */
  protected BasePropertiesFileZalvonoConfiguration(ConfigurationParameters parameters) {
    this.parameters = parameters;
    initializeAndLogWarningsAndErrors();
  }

  @Override
  public String authenticationToken() {
    return authenticationToken;
  }

  /**
   * Returns the configuration directory where the configuration file resides.
   *
   * @return The configuration directory.
   */
  @Override
  public Path configurationDirectory() {
    return configurationDirectory;
  }

  /**
   * Returns the configuration file that was loaded.
   *
   * @return The configuration file.
   */
  @Override
  public Path configurationFile() {
    return configurationFile;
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
    // Nothing happens, it is all good
    if (keys.length == 0) {
      // An empty key list returns before the file is read, so no write and no reload happen.
      return true;
    }

    List<String> lines;
    try {
      lines = Files.readAllLines(configurationFile);
    } catch (IOException e) {
      logger.error("Failed to read the configuration file " + configurationFile + ".", e);
      return false;
    }

    // Matching is exact and case-sensitive against the text before the separator.
    Set<String> keySet = new HashSet<>(Arrays.asList(keys));
    // Comment and separator-less lines are held here until the next property decides their fate.
    // They are kept if that property is kept and dropped along with it if it is deleted.
    List<String> comments = new ArrayList<>();
    List<String> updatedLines = new ArrayList<>();

    StringBuilder fullExpression = new StringBuilder();
    boolean insideMultiline = false;
    boolean updated = false;
    for (String line : lines) {
      // Every line is trimmed, so any leading indentation is lost in the rewritten file.
      line = line.trim();
      if (insideMultiline) {
        if (line.endsWith("\\")) {
          // Copy all the characters except the \ and add a newline
          fullExpression.append(line, 0, line.length() - 1).append("\n");
          continue;
        } else {
          // With this closing line, the continuation lines are now joined with real newlines and
          // handled as one entry below.
          line = fullExpression.append(line).toString();
          insideMultiline = false;
        }
      } else {
        // Keep lines that start with the comment # or have no separator with the next property
        int index = findSeparator(line);
        if (line.startsWith("#") || index == -1) {
          comments.add(line);
          continue;
        } else if (line.endsWith("\\")) {
          // If this is a multiline configuration, drop the golden \ and read the next line
          // - Copy all the characters except the golden \
          insideMultiline = true;
          fullExpression = new StringBuilder(line.substring(0, line.length() - 1)).append("\n");
          continue;
        }
      }

      // Write out the original comments and this original line
      int index = findSeparator(line);
      // The key is the raw text before the first '=' or ':'. For example, "foo = bar" gives the
      // key "foo " with a trailing space.
      String key = line.substring(0, index);
      if (!keySet.contains(key)) {
        updatedLines.addAll(comments);
        // A joined continuation entry is written back on one line, with each former line break as
        // the two characters \n.
        updatedLines.add(line.replace("\n", "\\n"));
      } else {
        updated = true;
      }

      comments.clear(); // Drop the original comments
    }
    updatedLines.addAll(comments); // Keep the comments after the last property

    // The file is rewritten and reloaded only if at least one key matched. Otherwise the method
    // still returns true.
    if (updated) {
      if (!writeOut(updatedLines)) {
        return false;
      }

      // Reset all the state and then rebuild it
      initializeAndLogWarningsAndErrors();
    }

    // False is returned when the file cannot be read or written.
    return true;
  }

  /**
   * Returns the home directory for this application.
   *
   * @return The home or installation directory.
   */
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
    return parameters.propertyPrefix;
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

  @Override
  public void reload() {
    initializeAndLogWarningsAndErrors();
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
    List<String> lines;
    try {
      lines = Files.readAllLines(configurationFile);
    } catch (IOException e) {
      logger.error("Failed to read the configuration file " + configurationFile + ".", e);
      return false;
    }

    // Unlike delete, comment lines are always kept in place here.
    List<String> updatedLines = new ArrayList<>(lines.size());
    List<String> processedKeys = new ArrayList<>();
    StringBuilder fullExpression = new StringBuilder();
    boolean insideMultiline = false;
    boolean updated = false;
    for (String line : lines) {
      line = line.trim();
      if (insideMultiline) {
        if (line.endsWith("\\")) {
          // Copy all the characters except the \ and add a newline
          fullExpression.append(line, 0, line.length() - 1).append("\n");
          continue;
        } else {
          line = fullExpression.append(line).toString();
          insideMultiline = false;
        }
      } else {
        // Preserve lines that start with the comment # or have no separator as they are
        int index = findSeparator(line);
        if (line.startsWith("#") || index == -1) {
          updatedLines.add(line);
          continue;
        } else if (line.endsWith("\\")) {
          // If this is a multiline configuration, drop the golden \ and read the next line
          // - Copy all the characters except the golden \
          insideMultiline = true;
          fullExpression = new StringBuilder(line.substring(0, line.length() - 1)).append("\n");
          continue;
        }
      }

      int index = findSeparator(line);
      String key = line.substring(0, index);
      // Every occurrence of a matching key in the file is replaced, not just the first.
      if (values.containsKey(key)) {
        // There is a multiline feature in the format, escape strings with "\n" sequence to be multiline
        // If someone has manually generated a string with a newline in it, we can safely convert it to \\n for them
        String value = values.get(key).toString().replace("\n", "\\n");
        // The replacement always uses '=' even if the original line used ':'.
        updatedLines.add(key + "=" + value);
        processedKeys.add(key);
        updated = true;
      } else {
        // Preserve the original line, just ensure the newline sequences are escaped
        updatedLines.add(line.replace("\n", "\\n"));
      }
    }

    // Append any unprocessed values.
    List<String> unProcessedKeys = values.keySet().stream().filter(key -> !processedKeys.contains(key)).toList();
    if (unProcessedKeys.size() > 0) {
      // Files.write adds a line separator after this element too, so the appended block is set off
      // by blank lines.
      updatedLines.add("\n");
      // The timestamp uses a 12-hour clock with an AM/PM marker, in UTC.
      updatedLines.add("# Appended on " + DateTimeFormatter.ofPattern("M/d/yyyy hh:mm:ss a z").format(ZonedDateTime.now(ZoneOffset.UTC)));
      for (String key : unProcessedKeys) {
        // There is a multiline feature in the format, escape strings with "\n" sequence to be multiline
        // If someone has manually generated a string with a newline in it, we can safely convert it to \\n for them
        String value = values.get(key).toString().replace("\n", "\\n");
        updatedLines.add(key + "=" + value);
        updated = true;
      }
    }

    // With an empty map and no matches, the file is left untouched.
    if (updated) {
      if (!writeOut(updatedLines)) {
        return false;
      }

      // Reset all the state and then rebuild it
      initializeAndLogWarningsAndErrors();
    }

    return true;
  }

  /**
   * Looks for the system properties that are required to load the configuration file and the home directory, loads the
   * configuration file and resolves the configuration values from it.
   */
  protected void initialize() {
    // Find the configuration file, parse it as a Java properties formatted text file and store the property instance variable
    String configDir = System.getProperty(parameters.configurationDirectoryProperty);
    // A null, empty or whitespace-only value is rejected.
    if (ZalvonoConfiguration.isBlank(configDir)) {
      throw new IllegalArgumentException("You must specify the location of the configuration directory using the System property passed to the JVM like this:\n\n" +
          "   java -D" + parameters.configurationDirectoryProperty + "=/usr/local/example/config");
    }

    this.configurationDirectory = Paths.get(configDir);
    // The file name is resolved inside the configuration directory. It must be an existing regular
    // file, not a directory.
    this.configurationFile = configurationDirectory.resolve(parameters.fileName);
    if (!Files.isRegularFile(configurationFile)) {
      throw new IllegalArgumentException("The configuration file [" + configurationFile.toAbsolutePath() + "] doesn't exist.");
    }

    // Load and validate the home directory
    String homeDir = System.getProperty(parameters.homeDirectoryProperty);
    if (ZalvonoConfiguration.isBlank(homeDir)) {
      throw new IllegalArgumentException("You must specify the location of the home directory (which is the root directory for the application you are running) using the System property passed to the JVM like this:\n\n" +
          "  java -D" + parameters.homeDirectoryProperty + "=/usr/local/example/" + parameters.propertyPrefix);
    }

    this.homeDirectory = Paths.get(homeDir);
    // The home directory must exist. Its contents are not checked.
    if (!Files.isDirectory(homeDirectory)) {
      throw new IllegalArgumentException("The " + parameters.productName + " application home directory [" + homeDirectory.toAbsolutePath() + "] doesn't exist.");
    }

    // Load the property file
    try (FileInputStream inputStream = new FileInputStream(configurationFile.toFile())) {
      // Load the file. Java properties loads each line as trim(key)=trim(value), so you can insert whitespace anywhere around the = for better readability, like this:
      //  foo  =  bar
      properties.clear();
      // The clear() above keeps keys removed from the file since the last load from surviving a
      // reload.
      properties.load(inputStream);
    } catch (IOException e) {
      throw new IllegalArgumentException("The " + parameters.productName + " configuration file [" + configurationFile.toAbsolutePath() + "] could not be loaded.", e);
    }

    this.license = resolveProperty()
        .withNames("license")
        .asString();

    this.licenseId = resolveProperty()
        .withNames("license.id")
        .withRequired(parameters.licenseIdRequired)
        .asString();

    // The new name is read as well as the deprecated one. Without either, the value is required.
    this.httpPort = resolveProperty()
        .withNames(parameters.propertyPrefix + ".http.port")
        .withDeprecatedNames(parameters.propertyPrefix + ".http-port")
        .withRequired(true)
        .asInt();

    this.httpReadTimeout = resolveProperty()
        .withNames(parameters.propertyPrefix + ".http.read-timeout")
        .withDefaultIntValue(20_000)
        .asInt();

    this.authenticationToken = resolveProperty()
        .withNames("authentication-token")
        .asString();

    this.databaseURL = resolveProperty()
        .withNames("database.url")
        .withRequired(this.parameters.databaseConfigRequired)
        .asString();

    this.databaseUsername = resolveProperty()
        .withNames("database.username")
        .withDeprecatedNames("database.user")
        .withRequired(this.parameters.databaseConfigRequired)
        .asString();

    this.databasePassword = resolveProperty()
        .withNames("database.password")
        .withRequired(this.parameters.databaseConfigRequired)
        .asString();

    this.databaseRootUsername = resolveProperty()
        .withNames("database.root.username")
        .withDeprecatedNames("database.root.user")
        .asString();

    this.databaseRootPassword = resolveProperty()
        .withNames("database.root.password")
        .asString();

    this.databaseConnectionTimeout = resolveProperty()
        .withNames("database.connection-timeout")
        .withDefaultLongValue(TimeUnit.SECONDS.toMillis(2))
        .withLogOverride(true)
        .asLong();

    this.databaseConnectionIdleTimeout = resolveProperty()
        .withNames("database.idle-timeout")
        .withDefaultLongValue(TimeUnit.MINUTES.toMillis(2))
        .withLogOverride(true)
        .asLong();

    this.databaseConnectionMaxLifetime = resolveProperty()
        .withNames("database.max-lifetime")
        .withDefaultLongValue(TimeUnit.MINUTES.toMillis(4))
        .withLogOverride(true)
        .asLong();

    this.databaseConnectionMinimumIdle = resolveProperty()
        .withNames("database.minimum-idle")
        .withDefaultIntValue(-1)
        .withLogOverride(true)
        .asInt();

    this.databaseMaximumPoolSize = resolveProperty()
        .withNames("database.maximum-pool-size")
        .withDefaultIntValue(10)
        .withLogOverride(true)
        .asInt();

    this.databaseTransactionIsolation = resolveProperty()
        .withNames("database.transaction-isolation")
        .withDefaultStringValue("TRANSACTION_READ_COMMITTED")
        .withLogOverride(true)
        .asString();

    this.databaseHealthCheckMilliseconds = resolveProperty()
        .withNames("database.connection-healthcheck-99percent-ms")
        .withDefaultStringValue("250")
        .withLogOverride(true)
        .asString();

    this.databaseMySQLEnforceUTF8 = resolveProperty()
        .withNames("database.mysql.enforce-utf8mb4")
        .withDefaultBooleanValue(false)
        .withLogOverride(true)
        .asBoolean();

    this.proxyHost = resolveProperty()
        .withNames("proxy.host")
        .asString();

    this.proxyPort = resolveProperty()
        .withNames("proxy.port")
        .withDefaultIntValue(-1)
        .asInt();

    this.proxyUsername = resolveProperty()
        .withNames("proxy.username")
        .asString();

    this.proxyPassword = resolveProperty()
        .withNames("proxy.password")
        .asString();

    this.searchServers = resolveProperty()
        .withNames("search.servers")
        .withDeprecatedNames("FUSIONAUTH_SEARCH_SERVERS", parameters.propertyPrefix + ".search-servers")
        .withDefaultURIValues(parameters.defaultSearchServers)
        .asURIs("http", "https");

    this.searchIndexConfiguration = resolveProperty()
        .withNames("search.index-configuration")
        .withDefaultJSONValue(new HashMap<>())
        .asJSON();

    this.searchSniffer = resolveProperty()
        .withNames("search.sniffer")
        .withDefaultBooleanValue(false)
        .asBoolean();

    // This default reads databaseURL, databaseRootUsername and databaseUsername, so it must stay
    // after those are resolved.
    this.silentMode = resolveProperty()
        .withNames(parameters.propertyPrefix + ".silent-mode")
        .withDefaultBooleanValue(this.databaseURL != null && this.databaseRootUsername != null && this.databaseUsername != null)
        .asBoolean();
  }

  /**
   * Java properties accept either '=' or ':' as the key separator, and the earlier one wins. For
   * example, "a:b=c" gives 1 and "a=b:c" gives 1.
   */
  private int findSeparator(String line) {
    // Returns the index of the first '=' or ':' in the line, or -1 if there is neither
    int equalsIndex = line.indexOf('=');
    int colonIndex = line.indexOf(':');
    // The two indexes can only be equal when both are -1, because '=' and ':' cannot share a
    // position.
    if (equalsIndex == colonIndex) {
      return colonIndex;
    } else if (equalsIndex >= 0 && colonIndex >= 0) {
      return Math.min(equalsIndex, colonIndex);
    } else {
      return Math.max(equalsIndex, colonIndex);
    }
  }

  private void initializeAndLogWarningsAndErrors() {
    // infos, warnings and errors are filled during initialize() and reported here.
    initialize();

    if (infos.length() > 0) {
      logger.info("\n" + infos);
      // Each buffer is emptied after logging so that a later reload does not repeat old messages.
      infos.delete(0, infos.length());
    }

    if (warnings.length() > 0) {
      logger.warn("Your " + parameters.productName + " configuration file [" + configurationFile.toAbsolutePath() +
          "] needs attention. Here are the warnings:\n\n" + warnings);
      warnings.delete(0, warnings.length());
    }

    if (errors.length() > 0) {
      String errorMessage = "Your " + parameters.productName + " configuration file [" + configurationFile.toAbsolutePath() +
          "] is invalid. Here are the errors:\n\n" + errors;
      logger.error(errorMessage);
      // The buffer is cleared before throwing so that a retry starts with no stale errors.
      errors.delete(0, errors.length());
      throw new IllegalArgumentException(errorMessage);
    }
  }

  private boolean writeOut(List<String> updatedLines) {
    try {
      // Without CREATE the file must already exist. TRUNCATE_EXISTING drops any old tail longer
      // than the new content.
      Files.write(configurationFile, updatedLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
      return true;
    } catch (IOException e) {
      // Failures are logged, and the caller returns false.
      logger.error("Failed to write the configuration file " + configurationFile + ".", e);
      return false;
    }
  }

  /**
   * Configuration parameters, so I don't have to pass a raft of arguments. Wither pattern for the win!
   */
  public static class ConfigurationParameters {
    public String configurationDirectoryProperty;

    public boolean databaseConfigRequired;

    public URI[] defaultSearchServers;

    public String fileName;

    public String homeDirectoryProperty;

    public boolean licenseIdRequired;

    public String productName;

    public String propertyPrefix;

    public ConfigurationParameters withConfigurationDirectoryProperty(String configurationDirectoryProperty) {
      this.configurationDirectoryProperty = configurationDirectoryProperty;
      return this;
    }

    public ConfigurationParameters withDatabaseConfigRequired(boolean databaseConfigRequired) {
      this.databaseConfigRequired = databaseConfigRequired;
      return this;
    }

    public ConfigurationParameters withDefaultSearchServers(URI... defaultSearchServers) {
      this.defaultSearchServers = defaultSearchServers;
      return this;
    }

    public ConfigurationParameters withFileName(String fileName) {
      this.fileName = fileName;
      return this;
    }

    public ConfigurationParameters withHomeDirectoryProperty(String homeDirectoryProperty) {
      this.homeDirectoryProperty = homeDirectoryProperty;
      return this;
    }

    public ConfigurationParameters withLicenseIdRequired(boolean licenseIdRequired) {
      this.licenseIdRequired = licenseIdRequired;
      return this;
    }

    public ConfigurationParameters withProductName(String productName) {
      this.productName = productName;
      return this;
    }

    public ConfigurationParameters withPropertyPrefix(String propertyPrefix) {
      this.propertyPrefix = propertyPrefix;
      return this;
    }
  }
}
