/*
 * Tests PropertyResolver, built fresh for each name by resolve() over a shared Properties object
 * and StringBuilders that collect error and warning lines. Each bad value must add exactly one "
 * - " error line and yield null, false or -1, while good values and defaults must come back typed
 * with no error. It also checks lookup order, environment variable before system property before
 * file with a deprecated name preferred over the new one, and the static blank and URI-list
 * helpers of ZalvonoConfiguration.
 */
package com.zalvono.configuration;

import java.net.URI;
import java.nio.file.Path;
import java.security.interfaces.ECPublicKey;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.zalvono.configuration.BaseZalvonoConfiguration.PropertyResolver;
import com.zalvono.configuration.ZalvonoConfiguration.KeyValue;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The typed getters of the property resolver, its lookup order, and the helpers of ZalvonoConfiguration.
 */
class PropertyResolverTest {
  /**
   * Shared by every resolver a test creates, so an assertion on it covers all lookups in that
   * test.
   */
  private final StringBuilder errors = new StringBuilder();

  private final Properties properties = new Properties();

  private final StringBuilder warnings = new StringBuilder();

  @Test
  void badValuesRecordOneErrorLineEach() {
    // One bad value per getter below; the two-URI value still yields its first URI from asURI but
    // adds an error line, so eight lines are expected.
    properties.putAll(Map.of("boolean", "yes", "class", "com.zalvono.Missing", "enum", "slow", "int", "x", "long", "y",
        "uri", "https://a, https://b", "uuid", "z", "certificate", "missing.pem"));
    assertFalse(resolve("boolean").asBoolean());
    assertNull(resolve("class").asClass());
    assertNull(resolve("enum").asEnum(Mode.class));
    assertEquals(-1, resolve("int").asInt());
    assertEquals(-1L, resolve("long").asLong());
    assertEquals(URI.create("https://a"), resolve("uri").asURI("https"));
    assertNull(resolve("uuid").asUUID());
    assertNull(resolve("certificate").asCertificate());

    String[] lines = errors.toString().split("\n");
    assertEquals(8, lines.length, errors.toString());
    for (String line : lines) {
      assertTrue(line.startsWith("  - "), line);
    }
  }

  @Test
  void blankChecksAndURIParsing() {
    assertTrue(ZalvonoConfiguration.isBlank(null));
    assertTrue(ZalvonoConfiguration.isBlank(" \t"));
    assertFalse(ZalvonoConfiguration.isBlank(" a "));
    assertTrue(ZalvonoConfiguration.isNotBlank("a"));

    URI[] uris = ZalvonoConfiguration.parseURIs("servers", "HTTP://a, https://b, ftp://c, no-scheme, :bad", errors, "http", "https");
    assertEquals(URI.create("HTTP://a"), uris[0]);
    assertEquals(URI.create("https://b"), uris[1]);
    assertNull(uris[4]);
    assertEquals("  - The URI setting [servers] contains an invalid URI [ftp://c]. The only allowed URI schemes are [http, https]\n" +
        "  - The URI setting [servers] contains an invalid URI [no-scheme]\n" +
        "  - The URI setting [servers] contains an invalid URI [:bad]\n", errors.toString());
  }

  @Test
  void resolvesEnvironmentThenSystemPropertiesThenFileWithDeprecatedNamesFirst() {
    // The build sets ZALVONO_TEST_ENVIRONMENT for the test JVM.
    properties.putAll(Map.of("zalvono.test-environment", "file", "zalvono.test-system", "file", "new.name", "new", "old.name", "old"));
    System.setProperty("zalvono.test-environment", "system");
    System.setProperty("zalvono.test-system", "system");
    try {
      // The environment value wins over both the system property and the file, and the reported
      // key is the name upper-cased with dots and hyphens turned into underscores.
      KeyValue keyValue = resolve("zalvono.test-environment").withDeprecatedNames("old.name").resolve();
      assertEquals("ZALVONO_TEST_ENVIRONMENT", keyValue.key);
      assertEquals("environment", keyValue.value);
      assertEquals("system", resolve("zalvono.test-system").asString());
      // The file holds both names, yet the deprecated old.name is read first and a warning naming
      // it is recorded.
      assertEquals("old", resolve("new.name").withDeprecatedNames("old.name").asString());
      assertTrue(warnings.toString().contains("[old.name]"), warnings.toString());
    } finally {
      System.clearProperty("zalvono.test-environment");
      System.clearProperty("zalvono.test-system");
    }
  }

  @Test
  void typedGettersReturnTheValueOrTheDefault() {
    properties.putAll(Map.of("boolean", "true", "class", "java.lang.String", "enum", "SLOW", "int", "42", "json", "{\"a\":\"b\"}",
        "long", "9000000000", "folder", "conf/app", "strings", "a, b,c", "uris", "http://a, https://b", "uuid", "00000000-0000-0000-0000-000000000001"));
    // Path.of gives the platform's separators; the file must hold an EC public key for the
    // instance check below.
    properties.setProperty("certificate", Path.of("src/test/resources/certificate.pem").toString());
    assertTrue(resolve("boolean").asBoolean());
    assertInstanceOf(ECPublicKey.class, resolve("certificate").asCertificate());
    assertEquals(String.class, resolve("class").asClass());
    // A present value overrides the default, and matching is case-sensitive: "SLOW" resolves here
    // while "slow" is rejected in the bad-value test.
    assertEquals(Mode.SLOW, resolve("enum").withDefaultEnumValue(Mode.FAST).asEnum(Mode.class));
    assertEquals(42, resolve("int").asInt());
    assertEquals(Map.of("a", "b"), resolve("json").asJSON());
    assertEquals(9_000_000_000L, resolve("long").asLong());
    assertEquals(Path.of("conf/app"), resolve("folder").asPath());
    assertArrayEquals(new String[]{"a", "b", "c"}, resolve("strings").withDefaultStringValues("d").asStrings());
    assertEquals(URI.create("http://a"), resolve("uris").asURIs("http", "https")[0]);
    assertEquals(UUID.fromString("00000000-0000-0000-0000-000000000001"), resolve("uuid").asUUID());

    assertTrue(resolve("absent").withDefaultBooleanValue(true).asBoolean());
    assertEquals(Integer.class, resolve("absent").withDefaultClassValue(Integer.class).asClass());
    assertEquals(Mode.FAST, resolve("absent").withDefaultEnumValue(Mode.FAST).asEnum(Mode.class));
    assertEquals(7, resolve("absent").withDefaultIntValue(7).asInt());
    assertEquals(Map.of(), resolve("absent").withDefaultJSONValue(Map.of()).asJSON());
    assertEquals(8L, resolve("absent").withDefaultLongValue(8).asLong());
    assertEquals("s", resolve("absent").withDefaultStringValue("s").asString());
    assertArrayEquals(new String[]{"d", "e"}, resolve("absent").withDefaultStringValues("d", "e").asStrings());
    // With no value and no default, asStrings gives an empty array while asURI below gives null.
    assertArrayEquals(new String[0], resolve("absent").asStrings());
    assertArrayEquals(new URI[]{URI.create("http://d")}, resolve("absent").withDefaultURIValues(URI.create("http://d")).asURIs("http"));
    assertNull(resolve("absent").asURI("http"));
    assertEquals(new UUID(0, 2), resolve("absent").withDefaultUUIDValue(new UUID(0, 2)).asUUID());
    // Neither present values nor defaults may record an error.
    assertEquals("", errors.toString());
  }

  /**
   * A new resolver per call keeps one lookup's defaults and deprecated names from affecting
   * another.
   */
  private PropertyResolver resolve(String name) {
    return new PropertyResolver(errors, new StringBuilder(), properties, warnings).withNames(name);
  }

  enum Mode {
    FAST,
    SLOW
  }
}
