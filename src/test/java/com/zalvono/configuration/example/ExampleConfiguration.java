/*
 * Gives a sample product configuration: the constructor hands the base class its file name, the
 * two directory property names, product name, key prefix and default search server, and main
 * builds it and prints the resolved settings. Loading happens in the constructor, so main only
 * reads getters; like the test subclass, construction throws IllegalArgumentException when a
 * directory property, the file or the home directory is missing.
 */
package com.zalvono.configuration.example;

import java.net.URI;
import java.util.Arrays;

import com.zalvono.configuration.BasePropertiesFileZalvonoConfiguration;

/**
 * An example product configuration. It loads example.properties from the directory given by the
 * example.configuration.directory system property and prints the settings it resolved.
 */
public class ExampleConfiguration extends BasePropertiesFileZalvonoConfiguration {
  /**
   * The prefix "example" makes keys such as example.http.port, and the given search server is used
   * when the file sets no search.servers.
   */
  public ExampleConfiguration() {
    super(new ConfigurationParameters()
        .withConfigurationDirectoryProperty("example.configuration.directory")
        .withDefaultSearchServers(URI.create("http://localhost:9200"))
        .withFileName("example.properties")
        .withHomeDirectoryProperty("example.home.directory")
        .withProductName("Example")
        .withPropertyPrefix("example"));
  }

  public static void main(String[] args) {
    ExampleConfiguration configuration = new ExampleConfiguration();
    // Printed as an absolute path, since the directory property may hold a relative path.
    System.out.println("Loaded " + configuration.configurationFile().toAbsolutePath());
    System.out.println("  http port:                  " + configuration.httpPort());
    System.out.println("  http read timeout:          " + configuration.httpReadTimeout());
    System.out.println("  database url:               " + configuration.databaseURL());
    System.out.println("  database username:          " + configuration.databaseUsername());
    System.out.println("  database maximum pool size: " + configuration.databaseMaximumPoolSize());
    // Arrays.toString is needed because searchServers returns an array, which would otherwise
    // print as an identity string.
    System.out.println("  search servers:             " + Arrays.toString(configuration.searchServers()));
    System.out.println("  search index configuration: " + configuration.searchIndexConfiguration());
    System.out.println("  search sniffer:             " + configuration.searchSniffer());
    System.out.println("  silent mode:                " + configuration.silentMode());
  }
}
