package xyz.fenletia.dbexec.autoconfig;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

import xyz.fenletia.dbexec.DbVendor;

/** Settings under fenletia.dbexec, read by DbExecAutoConfiguration. */
@ConfigurationProperties(prefix = "fenletia.dbexec")
public class DbExecProperties {

  /** Target vendor when several executors exist; null means auto-detect from the DataSource. */
  private DbVendor primary;

  /** Default timeout for requests that carry none; null means none. */
  private Duration timeout;

  /** Name of the DataSource bean that dbexec uses, e.g. when the application has several. */
  private String dataSourceBeanName;

  private JpaSyncMode jpaSyncMode = JpaSyncMode.NONE;

  private final DataSourceSettings oracle = new DataSourceSettings();

  private final DataSourceSettings postgres = new DataSourceSettings();

  /** JPA synchronization around DbExecTemplate calls. */
  public enum JpaSyncMode {
    NONE,
    FLUSH_BEFORE,
    FLUSH_AND_CLEAR
  }

  /** Connection settings for a DataSource that is built when the application has none. */
  public static class DataSourceSettings {
    private boolean enabled = true;
    private String url;
    private String username;
    private String password;
    private String driverClassName;

    public boolean isEnabled() {
      return enabled;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public String getUsername() {
      return username;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getDriverClassName() {
      return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
      this.driverClassName = driverClassName;
    }
  }

  public DbVendor getPrimary() {
    return primary;
  }

  public void setPrimary(DbVendor primary) {
    this.primary = primary;
  }

  public Duration getTimeout() {
    return timeout;
  }

  public void setTimeout(Duration timeout) {
    this.timeout = timeout;
  }

  public String getDataSourceBeanName() {
    return dataSourceBeanName;
  }

  public void setDataSourceBeanName(String dataSourceBeanName) {
    this.dataSourceBeanName = dataSourceBeanName;
  }

  public JpaSyncMode getJpaSyncMode() {
    return jpaSyncMode;
  }

  public void setJpaSyncMode(JpaSyncMode jpaSyncMode) {
    this.jpaSyncMode = jpaSyncMode;
  }

  public DataSourceSettings getOracle() {
    return oracle;
  }

  public DataSourceSettings getPostgres() {
    return postgres;
  }
}
