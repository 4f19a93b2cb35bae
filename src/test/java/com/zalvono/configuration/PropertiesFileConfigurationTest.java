/*
 * Exercises the properties-file configuration end to end through TestConfiguration, whose
 * test.properties lives in a JUnit temporary directory. load() writes the given lines, points both
 * directory system properties at that directory and constructs the configuration, so each test
 * starts from a known file. Tests then check parsing and defaults, constructor refusals, errors
 * gathered into one exception, and that update, delete and reload change both the file on disk and
 * the values read back. clearDirectoryProperties undoes the JVM-wide properties after each test.
 */
package com.zalvono.configuration;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loading, refusing, updating, deleting and reloading a product configuration file.
 */
class PropertiesFileConfigurationTest {
  @TempDir
  Path directory;

  /**
   * Needed because the constructor reads these JVM-wide properties, and
   * refusesMissingDirectoriesAndFile expects them unset at its start.
   */
  @AfterEach
  void clearDirectoryProperties() {
    System.clearProperty("test.configuration.directory");
    System.clearProperty("test.home.directory");
  }

  @Test
  void deleteRemovesMatchingKeysWithTheCommentsAboveThem() throws IOException {
    TestConfiguration configuration = load("test.http.port=9011", "# About the proxy", "proxy.host=proxy.local", "# About other", "other=x",
        "multi=one\\", "  two\\", "  three", "# Last");
    List<String> before = Files.readAllLines(file());
    // With no keys, delete still reports true and must leave the file lines unchanged, as compared
    // below.
    assertTrue(configuration.delete());
    // A missing key and a key with a trailing space match nothing, so the file still stays the
    // same.
    assertTrue(configuration.delete("absent", "test.http.port "));
    assertEquals(before, Files.readAllLines(file()));

    // Removing proxy.host also drops the "# About the proxy" comment above it; the multi-line
    // value is rewritten as one line with literal \n escapes, while the loaded value keeps real
    // newlines.
    assertTrue(configuration.delete("proxy.host"));
    assertEquals(List.of("test.http.port=9011", "# About other", "other=x", "multi=one\\ntwo\\nthree", "# Last"), Files.readAllLines(file()));
    assertNull(configuration.proxyHost());
    assertEquals("one\ntwo\nthree", configuration.properties().getProperty("multi"));
  }

  @Test
  void loadResolvesEverySettingWithItsDefault() {
    // The hyphenated test.http-port is accepted for httpPort, search.servers is split on commas
    // with spaces trimmed, and the index configuration is parsed from JSON into a map.
    TestConfiguration configuration = load("test.http-port=9011", "database.url=jdbc:mysql://localhost/app", "database.user=app", "database.root.username=root",
        "proxy.port=3128", "search.servers=http://a:9200, https://b:9200", "search.sniffer=true", "search.index-configuration={\"number_of_shards\":\"1\"}");
    assertEquals(file(), configuration.configurationFile());
    assertEquals(directory, configuration.homeDirectory());
    assertEquals(9011, configuration.httpPort());
    assertEquals("jdbc:mysql://localhost/app", configuration.databaseURL());
    assertEquals("app", configuration.databaseUsername());
    assertEquals(3128, configuration.proxyPort());
    assertArrayEquals(new URI[]{URI.create("http://a:9200"), URI.create("https://b:9200")}, configuration.searchServers());
    assertTrue(configuration.searchSniffer());
    assertEquals(Map.of("number_of_shards", "1"), configuration.searchIndexConfiguration());
    assertTrue(configuration.silentMode());

    // A file holding only the port shows the default of every other setting, such as -1 for an
    // unset proxy port and minimum idle, and the search server given in the parameters.
    configuration = load("test.http.port=9012");
    assertEquals(20_000, configuration.httpReadTimeout());
    assertEquals(2_000, configuration.databaseConnectionTimeout());
    assertEquals(120_000, configuration.databaseConnectionIdleTimeout());
    assertEquals(240_000, configuration.databaseConnectionMaxLifetime());
    assertEquals(-1, configuration.databaseConnectionMinimumIdle());
    assertEquals(10, configuration.databaseMaximumPoolSize());
    assertEquals("TRANSACTION_READ_COMMITTED", configuration.databaseTransactionIsolation());
    assertEquals("250", configuration.databaseHealthCheckMilliseconds());
    assertFalse(configuration.databaseMySQLEnforceUTF8());
    assertEquals(-1, configuration.proxyPort());
    assertArrayEquals(new URI[]{URI.create("http://localhost:9200")}, configuration.searchServers());
    assertFalse(configuration.searchSniffer());
    assertEquals(Map.of(), configuration.searchIndexConfiguration());
    assertFalse(configuration.silentMode());
  }

  @Test
  void refusesMissingDirectoriesAndFile() throws IOException {
    // No directory property is set yet, so the message names the -D flag to add.
    assertMessage("-Dtest.configuration.directory=", TestConfiguration::new);
    System.setProperty("test.configuration.directory", directory.toString());
    // Each following step supplies one missing precondition so the next check is reached: the
    // file, then the home directory property, then a home directory that exists.
    assertMessage("test.properties] doesn't exist", TestConfiguration::new);
    Files.writeString(file(), "test.http.port=9011");
    assertMessage("-Dtest.home.directory=", TestConfiguration::new);
    System.setProperty("test.home.directory", directory.resolve("missing").toString());
    assertMessage("home directory [" + directory.resolve("missing") + "] doesn't exist", TestConfiguration::new);
  }

  @Test
  void refusesEveryBadValueInOneException() {
    // No port line is written, so the missing test.http.port is reported together with the three
    // bad values in one message.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> load("test.http.read-timeout=abc", "search.sniffer=yes", "search.servers=ftp://x"));
    assertTrue(e.getMessage().contains("[test.http.port] setting"), e.getMessage());
    assertTrue(e.getMessage().contains("[test.http.read-timeout] of [abc]"), e.getMessage());
    assertTrue(e.getMessage().contains("[search.sniffer] of [yes]"), e.getMessage());
    assertTrue(e.getMessage().contains("invalid URI [ftp://x]"), e.getMessage());
  }

  @Test
  void reloadReadsTheEditedFile() throws IOException {
    // reload replaces rather than merges, so proxy.host, absent from the new file, becomes null.
    TestConfiguration configuration = load("test.http.port=9011", "proxy.host=proxy.local");
    Files.writeString(file(), "test.http.port=9012\n");
    configuration.reload();
    assertEquals(9012, configuration.httpPort());
    assertNull(configuration.proxyHost());
  }

  @Test
  void updateReplacesKeysInPlaceAndAppendsNewOnes() throws IOException {
    // The colon-separated port line is rewritten with "=" in the same place, the comment above it
    // stays, and the continued value is joined into one escaped line.
    TestConfiguration configuration = load("# The port", "test.http.port:9011", "proxy.username=http://old:1", "multi=one\\", "  two\\", "  three");
    assertTrue(configuration.update(Map.of("test.http.port", 9012, "proxy.username", "user")));
    assertEquals(List.of("# The port", "test.http.port=9012", "proxy.username=user", "multi=one\\ntwo\\nthree"), Files.readAllLines(file()));
    assertEquals(9012, configuration.httpPort());
    assertEquals("one\ntwo\nthree", configuration.properties().getProperty("multi"));

    // A key not yet in the file is appended at the end, preceded by a comment line starting "#
    // Appended on ".
    assertTrue(configuration.update(Map.of("proxy.host", "proxy.local")));
    List<String> lines = Files.readAllLines(file());
    assertTrue(lines.get(lines.size() - 2).startsWith("# Appended on "), lines.toString());
    assertEquals("proxy.host=proxy.local", lines.get(lines.size() - 1));
    assertEquals("proxy.local", configuration.proxyHost());
  }

  /**
   * Taking a Runnable lets constructor references such as TestConfiguration::new be passed; the
   * expected text only has to appear somewhere in the message.
   */
  private void assertMessage(String expected, Runnable construction) {
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, construction::run);
    assertTrue(e.getMessage().contains(expected), e.getMessage());
  }

  private Path file() {
    return directory.resolve("test.properties");
  }

  /**
   * The IOException is rethrown unchecked so load can run inside the lambda given to assertThrows.
   */
  private TestConfiguration load(String... lines) {
    try {
      Files.write(file(), List.of(lines));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    System.setProperty("test.configuration.directory", directory.toString());
    System.setProperty("test.home.directory", directory.toString());
    return new TestConfiguration();
  }

  /**
   * The prefix "test" yields keys such as test.http.port, and the directory property names match
   * those load() sets.
   */
  static class TestConfiguration extends BasePropertiesFileZalvonoConfiguration {
    TestConfiguration() {
      super(new ConfigurationParameters()
          .withConfigurationDirectoryProperty("test.configuration.directory")
          .withDefaultSearchServers(URI.create("http://localhost:9200"))
          .withFileName("test.properties")
          .withHomeDirectoryProperty("test.home.directory")
          .withProductName("Test")
          .withPropertyPrefix("test"));
    }
  }
}
