/*
 * Checks that the mock configuration takes its database URL from the database.type system property
 * both when constructed and on reset(), that reset() also restores the default username and clears
 * the authentication token, and that an unsupported type throws IllegalArgumentException. System
 * properties are shared by the whole JVM, so the test saves the property first and restores it in
 * the finally block.
 */
package com.zalvono.configuration;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MockConfigurationTest {
  @Test
  void constructorAndResetSetTheDatabaseForTheDatabaseTypeProperty() {
    String databaseType = System.getProperty("database.type");
    try {
      // Cleared so the constructor sees no type and falls back to the default URL asserted next.
      System.clearProperty("database.type");
      TestMockConfiguration configuration = new TestMockConfiguration();
      assertEquals("jdbc:mysql://localhost:3306/app_test?serverTimezone=UTC&useSSL=false", configuration.databaseURL());
      assertEquals("dev", configuration.databaseUsername());
      assertEquals("dev", configuration.databasePassword());

      System.setProperty("database.type", "postgresql");
      configuration.authenticationToken = "token";
      configuration.databaseUsername = "other";
      // reset() must undo both field writes above and also pick up the changed property, so the
      // URL switches while the username returns to dev.
      configuration.reset();
      assertEquals("jdbc:postgresql://localhost:5432/app_test?stringtype=unspecified", configuration.databaseURL());
      assertEquals("dev", configuration.databaseUsername());
      assertNull(configuration.authenticationToken());

      // An unknown value fails on reset() rather than silently keeping the previous URL.
      System.setProperty("database.type", "oracle");
      assertThrows(IllegalArgumentException.class, configuration::reset);
    } finally {
      if (databaseType == null) {
        System.clearProperty("database.type");
      } else {
        System.setProperty("database.type", databaseType);
      }
    }
  }

  /**
   * "app_test" is the database name that appears in both expected URLs.
   */
  static class TestMockConfiguration extends BaseMockZalvonoConfiguration {
    TestMockConfiguration() {
      super("app_test", Path.of("build"));
    }
  }
}
