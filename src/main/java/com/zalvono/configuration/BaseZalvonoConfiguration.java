/*
 * Shared base holding a Properties store and three StringBuilders that collect error, info and
 * warning messages. resolveProperty hands each new PropertyResolver these same objects, so
 * problems found while resolving are appended to the shared text instead of being thrown, except
 * in asJSON. A resolver is set up with fluent with* calls, at least one withNames being required,
 * and then a single as* call resolves the text and converts it to a type, falling back to the
 * configured default when nothing is found. Lookup tries environment variables, then Java system
 * properties, then the Properties, testing deprecated names before current ones in each source and
 * treating blank values as absent.
 */
package com.zalvono.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base for all Zalvono product configurations.
 *
 */
public abstract class BaseZalvonoConfiguration implements ZalvonoConfiguration {
  /**
   * Each appended message is a line starting "  - " and ending in a newline; the same pattern
   * holds for infos and warnings.
   */
  public final StringBuilder errors = new StringBuilder();

  public final StringBuilder infos = new StringBuilder();

  /**
   * Searched last by every resolver, after environment variables and system properties.
   */
  public final Properties properties = new Properties();

  public final StringBuilder warnings = new StringBuilder();

  @Override
  public Properties properties() {
    return properties;
  }

  /**
   * Configuration property resolver.
   *
   * @return a configuration property resolver.
   */
  protected PropertyResolver resolveProperty() {
    // A new resolver is made per call because it keeps its own names and defaults; reusing one
    // would add names from a later property to an earlier one.
    return new PropertyResolver(errors, infos, properties, warnings);
  }

  /**
   * Resolves a property by checking environment variables, then Java system properties, then the configuration
   * properties. Deprecated names are checked before the current names for each source.
   */
  public static class PropertyResolver {
    /**
     * Tried before keys within each source; a hit on one of these adds a warning.
     */
    private final List<String> deprecatedKeys = new ArrayList<>();

    private final StringBuilder errors;

    private final StringBuilder infos;

    /**
     * Current names; the first is used in error messages and as the key of an unresolved result.
     */
    private final List<String> keys = new ArrayList<>();

    private final Properties properties;

    private final StringBuilder warnings;

    private boolean defaultBooleanValue;

    private Class<?> defaultClassValue;

    private Enum<?> defaultEnumValue;

    private int defaultIntValue;

    private Object defaultJSONValue;

    private long defaultLongValue;

    private String defaultStringValue;

    private String[] defaultStringValues;

    private URI[] defaultURIValues;

    private UUID defaultUUIDValue;

    /**
     * When set, every value found in a source is recorded in infos.
     */
    private boolean logOverride;

    /**
     * When set, finding nothing adds an error, but the default is still returned.
     */
    private boolean required;

    public PropertyResolver(StringBuilder errors, StringBuilder infos, Properties properties, StringBuilder warnings) {
      this.errors = errors;
      this.infos = infos;
      this.properties = properties;
      this.warnings = warnings;
    }

    /**
     * Only exact lowercase "true" or "false" pass; "TRUE" records an error yet parses to true,
     * while "yes" records an error and parses to false.
     */
    public boolean asBoolean() {
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return defaultBooleanValue;
      }

      // Ensure they aren't trying to enter some garbage that will parse to 'false', so check explicitly
      if (!keyValue.value.equals("true") && !keyValue.value.equals("false")) {
        errors.append("  - The configuration property [")
              .append(keyValue.key)
              .append("] of [")
              .append(keyValue.value)
              .append("] is not valid. It must be either [true] or [false].\n");
      }

      return Boolean.parseBoolean(keyValue.value);
    }

    /**
     * The resolved value is a file path; the file is read as an X.509 certificate and its public
     * key returned. A missing file or failed load records an error and gives null.
     */
    public Key asCertificate() {
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return null;
      }

      Path file = Paths.get(keyValue.value);
      if (!Files.isRegularFile(file)) {
        errors.append("  - The certificate setting [")
              .append(keyValue.key)
              .append("] does not reference a valid file\n");
        return null;
      }

      try {
        byte[] bytes = Files.readAllBytes(file);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
        return certificate.getPublicKey();
      } catch (IOException e) {
        errors.append("  - Unable to load certificate file due to an IO error. Please contact Zalvono support for assistance\n");
      } catch (CertificateException e) {
        errors.append("  - Unable to load certificate file because the X.509 encoding is not available on this server. Please contact Zalvono support for assistance\n");
      }

      return null;
    }

    /**
     * Loads the named class through Class.forName; an unknown name gives null, not the default.
     */
    public Class<?> asClass() {
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return defaultClassValue;
      }

      try {
        return Class.forName(keyValue.value);
      } catch (ClassNotFoundException e) {
        errors.append("  - The class setting [")
              .append(keyValue.key)
              .append("] with a value of [")
              .append(keyValue.value)
              .append("] is not valid because that class does not exist in the classpath\n");
        return null;
      }
    }

    /**
     * Matches constant names exactly and case-sensitively; a value with no match records an error
     * and gives null.
     */
    public <T extends Enum<T>> T asEnum(Class<T> enumClass) {
      T value = null;
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return (T) defaultEnumValue;
      }

      for (T constant : enumClass.getEnumConstants()) {
        if (constant.name().equals(keyValue.value)) {
          value = constant;
          break;
        }
      }

      if (value == null) {
        errors.append("  - Invalid value [")
              .append(keyValue.value)
              .append("] for the [")
              .append(keyValue.key)
              .append("] configuration property.\n");
      }

      return value;
    }

    /**
     * A value such as "12a" records an error that cites the configured default as the example, and
     * gives -1.
     */
    public int asInt() {
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return defaultIntValue;
      }

      try {
        return Integer.parseInt(keyValue.value);
      } catch (NumberFormatException e) {
        errors.append("  - The configuration property [")
              .append(keyValue.key)
              .append("] of [")
              .append(keyValue.value)
              .append("] is not valid. It must be an integer value such as [")
              .append(defaultIntValue)
              .append("].\n");
        return -1;
      }
    }

    /**
     * Parses the text into a Map whatever T the caller expects; unlike the other converters,
     * malformed JSON throws IllegalStateException rather than recording an error.
     */
    @SuppressWarnings("unchecked")
    public <T> T asJSON() {
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return (T) defaultJSONValue;
      }

      try {
        return (T) new ObjectMapper().readValue(keyValue.value, Map.class);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    /**
     * Same pattern as asInt: a bad number records an error and gives -1.
     */
    public long asLong() {
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return defaultLongValue;
      }

      try {
        return Long.parseLong(keyValue.value);
      } catch (NumberFormatException e) {
        errors.append("  - The configuration property [")
              .append(keyValue.key)
              .append("] of [")
              .append(keyValue.value)
              .append("] is not valid. It must be an integer value such as [")
              .append(defaultLongValue)
              .append("].\n");
        return -1;
      }
    }

    /**
     * No default is consulted here, so an absent value gives null.
     */
    public Path asPath() {
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return null;
      }

      return Paths.get(keyValue.value);
    }

    /**
     * Gives the resolved text, or defaultStringValue when nothing was found, because resolve falls
     * back to it.
     */
    public String asString() {
      return resolve().value;
    }

    /**
     * Splits on a comma plus optional whitespace: "a, b,c" gives [a, b, c]; absent with no default
     * gives an empty array.
     */
    public String[] asStrings() {
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return defaultStringValues != null ? defaultStringValues : new String[0];
      }

      return keyValue.value.split(",\\s*");
    }

    /**
     * More than one URI records an error, but the first is still returned.
     */
    public URI asURI(String... schemes) {
      URI[] uris = asURIs(schemes);
      if (uris != null && uris.length > 1) {
        errors.append("  - The URI setting [")
              .append(keys.get(0))
              .append("] contains multiple URIs and should only contain one. The first value will be used.\n");
      }

      return uris == null || uris.length == 0 ? null : uris[0];
    }

    /**
     * Parsing and scheme checks are left to ZalvonoConfiguration.parseURIs, which reports into the
     * same errors builder.
     */
    public URI[] asURIs(String... schemes) {
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return defaultURIValues != null ? defaultURIValues : new URI[0];
      }

      return ZalvonoConfiguration.parseURIs(keyValue.key, keyValue.value, errors, schemes);
    }

    public UUID asUUID() {
      KeyValue keyValue = resolve();
      if (keyValue.value == null) {
        return defaultUUIDValue;
      }

      try {
        return UUID.fromString(keyValue.value);
      } catch (IllegalArgumentException e) {
        // Example shown in the message: the default when one is set, otherwise a fresh random
        // UUID.
        UUID example = defaultUUIDValue != null ? defaultUUIDValue : UUID.randomUUID();
        errors.append("  - The configuration property [")
              .append(keyValue.key)
              .append("] of [")
              .append(keyValue.value)
              .append("] is not valid. It must be a UUID value such as [")
              .append(example)
              .append("].\n");
        return null;
      }
    }

    /**
     * Order: each source in turn, and within it every deprecated name, then every current name.
     * With deprecated "old.name" and name "new.name", an environment variable OLD_NAME or NEW_NAME
     * wins over a system property of either name. When nothing matches and a default string is
     * set, typed converters parse that default as if it had been found.
     */
    public KeyValue resolve() {
      if (keys.isEmpty()) {
        throw new IllegalStateException("At least one name is required to use the PropertyResolver");
      }

      // Deprecated names come first, so an old name set in the same source outranks the new one.
      List<String> resolveNames = Stream.concat(deprecatedKeys.stream(), keys.stream()).collect(Collectors.toList());

      // Test all resolvers against all names.
      for (Function<String, KeyValue> resolver : resolvers()) {
        for (String name : resolveNames) {
          KeyValue kv = resolver.apply(name);
          if (kv.value != null) {
            logOverride(kv.key, kv.value);

            // The warning lists every current name the old one maps to.
            if (deprecatedKeys.contains(name)) {
              warnings.append("  - You are using a deprecated configuration property name of [")
                      .append(kv.key)
                      .append("]. The new allowed names for that property are ")
                      .append(keys)
                      .append("\n");
            }

            return kv;
          }
        }
      }

      if (required) {
        errors.append("  - You must provide a value for the [")
              .append(keys.get(0))
              .append("] setting.\n");
      }

      // Keyed by the first current name so that callers' messages name the preferred property.
      return new KeyValue(keys.get(0), defaultStringValue);
    }

    public PropertyResolver withDefaultBooleanValue(boolean defaultValue) {
      this.defaultBooleanValue = defaultValue;
      return this;
    }

    public PropertyResolver withDefaultClassValue(Class<?> defaultValue) {
      this.defaultClassValue = defaultValue;
      return this;
    }

    public PropertyResolver withDefaultEnumValue(Enum<?> defaultValue) {
      this.defaultEnumValue = defaultValue;
      return this;
    }

    public PropertyResolver withDefaultIntValue(int defaultValue) {
      this.defaultIntValue = defaultValue;
      return this;
    }

    public PropertyResolver withDefaultJSONValue(Object defaultJSONValue) {
      this.defaultJSONValue = defaultJSONValue;
      return this;
    }

    public PropertyResolver withDefaultLongValue(long defaultValue) {
      this.defaultLongValue = defaultValue;
      return this;
    }

    public PropertyResolver withDefaultStringValue(String defaultValue) {
      this.defaultStringValue = defaultValue;
      return this;
    }

    public PropertyResolver withDefaultStringValues(String... defaultValues) {
      this.defaultStringValues = defaultValues;
      return this;
    }

    public PropertyResolver withDefaultURIValues(URI... defaultValues) {
      this.defaultURIValues = defaultValues;
      return this;
    }

    public PropertyResolver withDefaultUUIDValue(UUID defaultUUIDValue) {
      this.defaultUUIDValue = defaultUUIDValue;
      return this;
    }

    /**
     * addAll, so repeated calls add to the list rather than replacing it.
     */
    public PropertyResolver withDeprecatedNames(String... deprecatedNames) {
      this.deprecatedKeys.addAll(Arrays.asList(deprecatedNames));
      return this;
    }

    public PropertyResolver withLogOverride(boolean logOverride) {
      this.logOverride = logOverride;
      return this;
    }

    /**
     * Repeated calls accumulate; the first name ever added stays the primary one.
     */
    public PropertyResolver withNames(String... names) {
      this.keys.addAll(Arrays.asList(names));
      return this;
    }

    public PropertyResolver withRequired(boolean required) {
      this.required = required;
      return this;
    }

    private void logOverride(String key, String value) {
      if (logOverride) {
        this.infos.append("  - Overriding default value of property [")
                  .append(key)
                  .append("] with value [")
                  .append(value)
                  .append("]\n");
      }
    }

    /**
     * Blank values become null so the search moves on to the next name or source.
     */
    private KeyValue resolveConfigurationProperty(String key) {
      String value = properties.getProperty(key);
      return new KeyValue(key, ZalvonoConfiguration.isNotBlank(value) ? value : null);
    }

    /**
     * Tries the name as given, then upper-cased with '.' and '-' turned into '_':
     * "search-servers.url" becomes "SEARCH_SERVERS_URL". The result carries whichever name
     * matched, so messages show the variable actually used.
     */
    private KeyValue resolveEnvironmentProperty(String key) {
      String value = System.getenv(key);
      String name = key;
      // We didn't find a value based on the original name, so now we upper-case it, transform '.' and '-' to '_' and check again.
      if (value == null) {
        String envVarKey = key.toUpperCase().replace('.', '_').replace('-', '_');
        value = System.getenv(envVarKey);

        // If we were able to resolve with the transformed key, we should use the transformed key as the name in our results
        if (value != null) {
          name = envVarKey;
        }
      }

      return new KeyValue(name, ZalvonoConfiguration.isNotBlank(value) ? value : null);
    }

    private KeyValue resolveJavaProperty(String key) {
      String value = System.getProperty(key);
      return new KeyValue(key, ZalvonoConfiguration.isNotBlank(value) ? value : null);
    }

    private List<Function<String, KeyValue>> resolvers() {
      // List order fixes precedence: environment, then system properties, then the Properties.
      return Arrays.asList(this::resolveEnvironmentProperty, this::resolveJavaProperty, this::resolveConfigurationProperty);
    }
  }
}
