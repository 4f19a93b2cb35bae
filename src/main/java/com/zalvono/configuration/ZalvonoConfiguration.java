package com.zalvono.configuration;

import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

public interface ZalvonoConfiguration {
  /**
   * This returns true for null, for an empty sequence, and for a sequence made only of
   * Character.isWhitespace characters.
   */
  static boolean isBlank(final CharSequence cs) {
    final int strLen;
    if (cs == null || (strLen = cs.length()) == 0) {
      return true;
    }
    for (int i = 0; i < strLen; i++) {
      if (!Character.isWhitespace(cs.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  static boolean isNotBlank(final CharSequence cs) {
    return !ZalvonoConfiguration.isBlank(cs);
  }

  /**
   * Parse a comma separated list as a string and return an array of URI objects.
   *
   * @param name           The configuration key name.
   * @param value          The configuration value.
   * @param errors         The arbitrary error message builder to report errors against.
   * @param allowedSchemes The schemes to allow when parsing the URIs.
   * @return The URI array.
   */
  static URI[] parseURIs(String name, String value, StringBuilder errors, String... allowedSchemes) {
    String[] parts = value.split(",\\s*");
    // The result always has one slot per part. A part that fails URI.create is left null.
    URI[] uris = new URI[parts.length];
    for (int i = 0; i < parts.length; i++) {
      try {
        uris[i] = URI.create(parts[i]);

        boolean matched = false;
        for (String allowedScheme : allowedSchemes) {
          // Scheme matching ignores case. A URI with no scheme makes getScheme() return null, and
          // that is reported through the catch below. An empty value gives one empty part and
          // falls into the same case.
          if (uris[i].getScheme().equalsIgnoreCase(allowedScheme)) {
            matched = true;
            break;
          }
        }

        if (matched) {
          continue;
        }

        // Problems are collected into errors instead of being thrown, so every bad entry is
        // reported in one pass.
        errors.append("  - The URI setting [")
            .append(name)
            .append("] contains an invalid URI [")
            .append(parts[i])
            .append("]. The only allowed URI schemes are ")
            .append(Arrays.asList(allowedSchemes))
            .append("\n");
      } catch (Exception e) {
        // This message does not list the allowed schemes, unlike the one above.
        errors.append("  - The URI setting [")
            .append(name)
            .append("] contains an invalid URI [")
            .append(parts[i])
            .append("]\n");
      }
    }

    return uris;
  }

  String authenticationToken();

  /**
   * @return The configuration directory where the configuration file resides.
   */
  Path configurationDirectory();

  /**
   * @return The configuration file.
   */
  Path configurationFile();

  long databaseConnectionIdleTimeout();

  long databaseConnectionMaxLifetime();

  int databaseConnectionMinimumIdle();

  long databaseConnectionTimeout();

  String databaseHealthCheckMilliseconds();

  int databaseMaximumPoolSize();

  boolean databaseMySQLEnforceUTF8();

  String databasePassword();

  String databaseRootPassword();

  String databaseRootUsername();

  String databaseTransactionIsolation();

  String databaseURL();

  String databaseUsername();

  /**
   * Deletes the property keys from the configuration file. This only removes exactly matching keys.
   *
   * @param keys The keys to delete.
   * @return True if successful. False otherwise.
   */
  boolean delete(String... keys);

  /**
   * @return The home directory for this application.
   */
  Path homeDirectory();

  int httpPort();

  int httpReadTimeout();

  String license();

  String licenseId();

  /**
   * @return The properties loaded from the configuration file.
   */
  Properties properties();

  /**
   * This is the prefix used to construct property names, such as <code>prefix.http.port</code>.
   *
   * @return The prefix for properties.
   */
  String propertyPrefix();

  String proxyHost();

  String proxyPassword();

  int proxyPort();

  String proxyUsername();

  /**
   * Reload the configuration file.
   */
  void reload();

  Map<String, String> searchIndexConfiguration();

  /**
   * @return The configured search servers.
   */
  URI[] searchServers();

  /**
   * @return True if the sniffer plugin should be enabled. Default is false.
   */
  boolean searchSniffer();

  boolean silentMode();

  /**
   * Update the configuration file with the properties passed in.
   * <p>
   * If a passed in value already exists in the file, it is replaced. If a value doesn't exist, it is appended with a datestamp.
   * <p>
   * This does not roll back the current runtime properties if it fails.
   *
   * @param values The keys and values.
   * @return True if the update was successful.
   */
  boolean update(Map<String, Object> values);

  /**
   * This is an immutable key and value pair. Both fields are assigned once in the constructor.
   */
  class KeyValue {
    public final String key;

    public final String value;

    public KeyValue(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }
}
