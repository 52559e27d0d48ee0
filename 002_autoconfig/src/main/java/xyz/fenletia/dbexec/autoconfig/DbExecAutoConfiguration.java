/*
 * Registers dbexec's Spring Boot beans: an Oracle executor and a Postgres executor, a gateway that
 * maps each vendor to its executor, a fallback DataSource, a startup check of the configured
 * primary vendor, and a JPA-aware template. Every bean resolves its DataSource through the shared
 * dataSource helper, so they all use the bean named by data-source-bean-name, or else the single
 * DataSource found by type. The fallback DataSource is built only when no DataSource bean exists.
 * It is built from the vendor settings selected by the primary property. At startup, the verifier
 * compares the primary setting with the database product name that the connection reports.
 */
package xyz.fenletia.dbexec.autoconfig;

import jakarta.persistence.EntityManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.util.Assert;

import xyz.fenletia.dbexec.DbExecutionGateway;
import xyz.fenletia.dbexec.DbExecutor;
import xyz.fenletia.dbexec.DbVendor;
import xyz.fenletia.dbexec.oracle.OracleDbExecutor;
import xyz.fenletia.dbexec.postgres.PostgresDbExecutor;
import xyz.fenletia.dbexec.spring.DbExecTemplate;
import xyz.fenletia.dbexec.spring.JpaSyncMode;

/**
 * Running after DataSourceAutoConfiguration lets the Boot-created DataSource register first, so
 * the ConditionalOnMissingBean check on dbexecDataSource sees it and the fallback is skipped.
 */
@AutoConfiguration(after = DataSourceAutoConfiguration.class)
@ConditionalOnClass({DataSource.class, DbExecutionGateway.class})
@EnableConfigurationProperties(DbExecProperties.class)
public class DbExecAutoConfiguration {

  private static final Logger log = LoggerFactory.getLogger(DbExecAutoConfiguration.class);

  // The condition is by bean name, so a user bean named oracleDbExecutor replaces this one even if
  // its type differs.
  @Bean
  @ConditionalOnMissingBean(name = "oracleDbExecutor")
  public OracleDbExecutor oracleDbExecutor(ApplicationContext ctx, DbExecProperties props) {
    return new OracleDbExecutor(dataSource(ctx, props));
  }

  @Bean
  @ConditionalOnMissingBean(name = "postgresDbExecutor")
  public PostgresDbExecutor postgresDbExecutor(ApplicationContext ctx, DbExecProperties props) {
    return new PostgresDbExecutor(dataSource(ctx, props));
  }

  @Bean
  @ConditionalOnMissingBean
  public DbExecutionGateway dbExecutionGateway(
      ObjectProvider<OracleDbExecutor> oracle,
      ObjectProvider<PostgresDbExecutor> postgres,
      ApplicationContext ctx,
      DbExecProperties props) {

    // An EnumMap keys executors by the DbVendor constant; a vendor whose executor bean cannot be
    // resolved gets no entry.
    EnumMap<DbVendor, DbExecutor> map = new EnumMap<>(DbVendor.class);

    // getIfAvailable returns null instead of throwing when no matching bean is available, which
    // the null check relies on.
    OracleDbExecutor o = oracle.getIfAvailable();
    if (o != null) map.put(DbVendor.ORACLE, o);

    PostgresDbExecutor p = postgres.getIfAvailable();
    if (p != null) map.put(DbVendor.POSTGRES, p);

    // The primary may be null here; the gateway then receives the same DataSource that the
    // executors were built on.
    return new DbExecutionGateway(
        map, props.getPrimary(), dataSource(ctx, props), props.getTimeout()
    );
  }

  @Bean
  public ApplicationRunner dbexecPrimaryVendorVerifier(DbExecProperties props, ApplicationContext ctx) {
    // The DataSource is looked up when this runner bean is created, not when the lambda runs, so a
    // bad bean name fails at context refresh.
    DataSource ds = dataSource(ctx, props);
    return args -> {
      // If the primary vendor is not set, we can't verify anything.
      if (props.getPrimary() == null) {
        log.info("fenletia.dbexec.primary is not set. Gateway will auto-detect vendor from DataSource.");
        return;
      }

      log.debug("Verifying 'fenletia.dbexec.primary' property ({}) against DataSource...", props.getPrimary());

      String dbProductName;
      // try-with-resources closes the connection before the product name is examined, so the check
      // holds no connection while it runs.
      try (Connection c = ds.getConnection()) {
        dbProductName = c.getMetaData().getDatabaseProductName();
      } catch (SQLException e) {
        log.warn("Could not get database product name from DataSource to verify 'fenletia.dbexec.primary'. " +
                 "Please ensure the property matches your database vendor.", e);
        return; // Can't verify, so we'll trust the user's configuration.
      }

      if (dbProductName == null) {
        log.warn("DataSource metadata returned null product name. Skipping 'fenletia.dbexec.primary' verification.");
        return;
      }

      // Matching is by substring on the lower-cased name. For example, "PostgreSQL" becomes
      // "postgresql" and resolves to POSTGRES, and "Oracle" resolves to ORACLE.
      final String productNameLower = dbProductName.toLowerCase();
      DbVendor detectedVendor = null;

      if (productNameLower.contains("oracle")) {
        detectedVendor = DbVendor.ORACLE;
      } else if (productNameLower.contains("postgresql") || productNameLower.contains("postgres")) {
        detectedVendor = DbVendor.POSTGRES;
      }

      // If we could identify the DB and it doesn't match the configuration, fail fast.
      if (detectedVendor != null && detectedVendor != props.getPrimary()) {
        throw new IllegalStateException(String.format(
            "\n\n*** DATABASE CONFIGURATION MISMATCH ***\n" +
            "'fenletia.dbexec.primary' is set to %s, but the connected DataSource is a %s database.\n" +
            "FIX: Set 'fenletia.dbexec.primary' to %s in your properties, or remove it to auto-detect.\n",
            props.getPrimary(),
            dbProductName,
            detectedVendor
        ));
      }
      
      // An unrecognised product never fails startup; it is only logged at warn level.
      if (detectedVendor == null) {
        log.warn("Connected to a database vendor ({}) that is not explicitly recognized by the verifier. "
            + "Cannot verify 'fenletia.dbexec.primary' setting ({}).", dbProductName, props.getPrimary());
      } else {
        log.info("Verified 'fenletia.dbexec.primary' setting ({}) matches database ({}).", props.getPrimary(), dbProductName);
      }
    };
  }

  /** The DataSource of dbexec: the bean named by data-source-bean-name if set, else the one found by type. */
  private static DataSource dataSource(ApplicationContext ctx, DbExecProperties props) {
    // A blank name is treated the same as an unset one, so lookup falls back to a by-type getBean,
    // which fails if several DataSource beans exist.
    String name = props.getDataSourceBeanName();
    return (name != null && !name.isBlank()) ? ctx.getBean(name, DataSource.class) : ctx.getBean(DataSource.class);
  }

  /** Auto-DataSource creation (Hikari if present, else DriverManager) */
  @Bean
  @ConditionalOnMissingBean(DataSource.class)
  public DataSource dbexecDataSource(ApplicationContext ctx,
                                     DbExecProperties props) {
    // 0) 지정된 빈 이름 우선
    if (props.getDataSourceBeanName() != null && !props.getDataSourceBeanName().isBlank()) {
      return ctx.getBean(props.getDataSourceBeanName(), DataSource.class);
    }
    // Resolution order is an explicitly named bean, then one built from the vendor properties.
    // A user DataSource bean needs no lookup here: @ConditionalOnMissingBean skips this method.

    // 1) 레거시 모드에서는 반드시 primary가 필요
    DbVendor primaryVendor = props.getPrimary();
    // Assert.notNull throws IllegalArgumentException, which stops context startup when neither a
    // DataSource nor a primary is configured.
    Assert.notNull(primaryVendor, "No DataSource bean found, and 'fenletia.dbexec.primary' is not set. Cannot bootstrap legacy DataSource without a primary vendor.");

    // 2) 지정된 primary 벤더에 맞춰 레거시 DataSource 생성
    if (primaryVendor == DbVendor.ORACLE) {
      var c = props.getOracle();
      Assert.isTrue(c.isEnabled(), "No DataSource bean and oracle.enabled=false. Enable it or provide a DataSource.");
      return DataSources.build(c.getUrl(), c.getUsername(), c.getPassword(), c.getDriverClassName());
    } else { // Postgres
      var c = props.getPostgres();
      Assert.isTrue(c.isEnabled(), "No DataSource bean and postgres.enabled=false. Enable it or provide a DataSource.");
      return DataSources.build(c.getUrl(), c.getUsername(), c.getPassword(), c.getDriverClassName());
    }
  }

  static final class DataSources {
    /**
     * Classes are loaded by name, so neither HikariCP nor spring-jdbc is needed at compile time;
     * Hikari wins when both are present.
     */
    private static Class<? extends DataSource> pickType() {
      try {
        return (Class<? extends DataSource>) Class.forName("com.zaxxer.hikari.HikariDataSource");
      } catch (ClassNotFoundException ignored) {
        try {
          return (Class<? extends DataSource>) Class.forName("org.springframework.jdbc.datasource.DriverManagerDataSource");
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException("No supported DataSource type found. Add HikariCP or spring-jdbc.");
        }
      }
    }

    static DataSource build(String url, String user, String pass, String driver) {
      var b = DataSourceBuilder.create()
          .type(pickType())
          .url(url).username(user).password(pass);
      // A null or blank driver is not passed on, and DataSourceBuilder is left to work out the
      // driver from the URL.
      if (driver != null && !driver.isBlank()) b.driverClassName(driver);
      return b.build();
    }
  }

  /** JPA가 클래스패스에 있을 때만 */
  @AutoConfiguration
  @ConditionalOnClass(name = "jakarta.persistence.EntityManager")
  static class JpaSupport {
    @Bean
    @ConditionalOnMissingBean
    public DbExecTemplate dbExecTemplate(DbExecutionGateway gateway,
                                         ObjectProvider<EntityManager> emProvider,
                                         DbExecProperties props) {
      // The EntityManager comes through an ObjectProvider, so the template can be created even
      // when no EntityManager bean exists.
      return new DbExecTemplate(gateway, emProvider, toMode(props.getJpaSyncMode()));
    }
    private static JpaSyncMode toMode(DbExecProperties.JpaSyncMode m) {
      // Translates the properties enum to the template's own enum; any constant other than
      // FLUSH_BEFORE or FLUSH_AND_CLEAR maps to NONE.
      return switch (m) {
        case FLUSH_BEFORE -> JpaSyncMode.FLUSH_BEFORE;
        case FLUSH_AND_CLEAR -> JpaSyncMode.FLUSH_AND_CLEAR;
        default -> JpaSyncMode.NONE;
      };
    }
  }
}
