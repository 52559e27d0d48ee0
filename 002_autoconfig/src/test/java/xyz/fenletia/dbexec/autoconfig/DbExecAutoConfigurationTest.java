/*
 * Boots small Spring Boot applications and checks what DbExecAutoConfiguration builds from the
 * fenletia.dbexec properties. The cases are a primary and timeout on the gateway, a startup
 * failure when the primary does not match the connected database, and a DataSource built from
 * vendor settings when none exists. It also checks choosing one of several DataSources by bean
 * name, and the flushing and clearing of a mocked EntityManager per jpa-sync-mode. Each test
 * starts its own context and closes it with try-with-resources.
 */
package xyz.fenletia.dbexec.autoconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import jakarta.persistence.EntityManager;

import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.dao.QueryTimeoutException;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import xyz.fenletia.dbexec.CustomExecutionRequest;
import xyz.fenletia.dbexec.CustomExecutionRequest.InArg;
import xyz.fenletia.dbexec.DbExecutionGateway;
import xyz.fenletia.dbexec.DbVendor;
import xyz.fenletia.dbexec.spring.DbExecTemplate;

/** Starts applications that find DbExecAutoConfiguration through its registration file. */
class DbExecAutoConfigurationTest {

  /**
   * Read when the class is initialized; an unset variable fails with NullPointerException carrying
   * this message.
   */
  private static final String URL = Objects.requireNonNull(System.getenv("DBEXEC_TEST_JDBC_URL"),
      "DBEXEC_TEST_JDBC_URL is not set: start PostgreSQL with scripts/postgres.sh and set it as the README says");

  private static final CustomExecutionRequest ITEMS =
      CustomExecutionRequest.func("HR.PAY.ITEMS", Map.of("p_n", InArg.of(2)), null);

  @Configuration(proxyBeanMethods = false)
  @EnableAutoConfiguration
  static class WithDataSource {
    @Bean
    DataSource dataSource() {
      return new DriverManagerDataSource(URL);
    }

    /**
     * A mock EntityManager bean lets the jpa-sync-mode test verify flush and clear calls without a
     * JPA setup.
     */
    @Bean
    EntityManager entityManager() {
      return mock(EntityManager.class);
    }
  }

  @Configuration(proxyBeanMethods = false)
  @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
  static class WithoutDataSource {
  }

  @Configuration(proxyBeanMethods = false)
  @EnableAutoConfiguration
  static class WithTwoDataSources {
    @Bean
    DataSource reports() {
      // This mock has no database behind it, so if dbexec used it the ITEMS call could not return
      // two rows.
      return mock(DataSource.class);
    }

    @Bean
    DataSource payroll() {
      return new DriverManagerDataSource(URL);
    }
  }

  private static ConfigurableApplicationContext start(Class<?> app, String... properties) {
    return new SpringApplicationBuilder(app).properties(properties).run();
  }

  private static String startupFailure(Class<?> app, String... properties) {
    // close() runs only when startup succeeds; a failing start throws before it is reached.
    var e = assertThrows(RuntimeException.class, () -> start(app, properties).close());
    // The innermost cause holds the message that the assertions compare.
    return NestedExceptionUtils.getMostSpecificCause(e).getMessage();
  }

  @Test
  void gatewayCallsPostgresWithPrimaryAndTimeoutFromProperties() {
    try (var ctx = start(WithDataSource.class, "fenletia.dbexec.primary=POSTGRES", "fenletia.dbexec.timeout=1s")) {
      var gateway = ctx.getBean(DbExecutionGateway.class);
      assertEquals(DbVendor.POSTGRES, gateway.getPrimaryVendor());
      assertEquals(2, gateway.execute(ITEMS).getRows().size());
      var slow = CustomExecutionRequest.proc("HR.PAY.SLEEP", Map.of("p_seconds", InArg.of(5.0)), null);
      // HR.PAY.SLEEP carries no timeout, so the 1s property timeout cancels the five-second sleep.
      assertThrows(QueryTimeoutException.class, () -> gateway.execute(slow));
    }
  }

  @Test
  void primaryThatIsNotTheConnectedDatabaseStopsStartup() {
    // The DataSource connects to PostgreSQL, so naming ORACLE as primary must stop startup with
    // the mismatch banner.
    String message = startupFailure(WithDataSource.class, "fenletia.dbexec.primary=ORACLE");
    assertTrue(message.contains("*** DATABASE CONFIGURATION MISMATCH ***"), message);
  }

  @Test
  void withoutDataSourceOneIsBuiltFromThePrimaryVendorSettingsOrRefused() {
    try (var ctx = start(WithoutDataSource.class, "fenletia.dbexec.primary=POSTGRES",
        "fenletia.dbexec.postgres.url=" + URL)) {
      // The built DataSource is registered under the bean name dbexecDataSource and serves the
      // gateway.
      assertTrue(ctx.containsBean("dbexecDataSource"));
      assertEquals(2, ctx.getBean(DbExecutionGateway.class).execute(ITEMS).getRows().size());
    }

    // Without a primary there is no vendor whose settings could build a DataSource, so startup is
    // refused.
    assertTrue(startupFailure(WithoutDataSource.class)
        .startsWith("No DataSource bean found, and 'fenletia.dbexec.primary' is not set."));
    // postgres.enabled=false refuses the build even though a URL is set.
    assertEquals("No DataSource bean and postgres.enabled=false. Enable it or provide a DataSource.",
        startupFailure(WithoutDataSource.class, "fenletia.dbexec.primary=POSTGRES",
            "fenletia.dbexec.postgres.url=" + URL, "fenletia.dbexec.postgres.enabled=false"));
  }

  @Test
  void dataSourceBeanNameChoosesAmongSeveralDataSources() {
    // Naming payroll makes dbexec skip the mock reports DataSource and reach the real database.
    try (var ctx = start(WithTwoDataSources.class, "fenletia.dbexec.data-source-bean-name=payroll")) {
      assertEquals(2, ctx.getBean(DbExecutionGateway.class).execute(ITEMS).getRows().size());
    }
  }

  @Test
  void templateFlushesAndClearsAsTheJpaSyncModeSays() {
    for (var mode : DbExecProperties.JpaSyncMode.values()) {
      try (var ctx = start(WithDataSource.class, "fenletia.dbexec.jpa-sync-mode=" + mode)) {
        EntityManager em = ctx.getBean(EntityManager.class);
        boolean[] flushedInTransaction = {false};
        // The flush stub records whether a real transaction is active at the moment of the flush.
        doAnswer(call -> flushedInTransaction[0] = TransactionSynchronizationManager.isActualTransactionActive())
            .when(em).flush();

        ctx.getBean(DbExecTemplate.class).call(ITEMS);

        // Expected calls per mode: NONE gives no flush and no clear, FLUSH_BEFORE gives one flush,
        // and FLUSH_AND_CLEAR gives one flush and one clear.
        boolean flushes = mode != DbExecProperties.JpaSyncMode.NONE;
        verify(em, times(flushes ? 1 : 0)).flush();
        verify(em, times(mode == DbExecProperties.JpaSyncMode.FLUSH_AND_CLEAR ? 1 : 0)).clear();
        // Any flush must happen inside a transaction; with NONE the flag keeps its initial false.
        assertEquals(flushes, flushedInTransaction[0], mode.name());
      }
    }
  }
}
