package xyz.fenletia.dbexec;

import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** The test PostgreSQL that scripts/postgres.sh starts, reached through the URLs that the README names. */
public final class TestDb {

    private TestDb() {
    }

    /** Database dbexec, with the routines of scripts/test-routines.sql. */
    public static DataSource postgres() {
        return fromEnv("DBEXEC_TEST_JDBC_URL");
    }

    /** Database hr of stubs/oracle-standin.sql, standing in for Oracle. */
    public static DataSource oracleStandIn() {
        return fromEnv("DBEXEC_TEST_ORACLE_JDBC_URL");
    }

    private static DataSource fromEnv(String name) {
        return new DriverManagerDataSource(Objects.requireNonNull(System.getenv(name),
                name + " is not set: start PostgreSQL with scripts/postgres.sh and set it as the README says"));
    }
}
