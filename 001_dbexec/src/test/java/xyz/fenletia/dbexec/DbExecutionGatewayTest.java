/*
 * Checks how DbExecutionGateway picks an executor. A single executor is used whatever primary is
 * named. With two executors, the primary wins; when the primary is null and a DataSource is given,
 * the vendor is detected from that DataSource. Missing executors fail with fixed messages, and a
 * gateway-wide default timeout reaches requests that carry none.
 */
package xyz.fenletia.dbexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fenletia.dbexec.DbVendor.ORACLE;
import static xyz.fenletia.dbexec.DbVendor.POSTGRES;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.dao.QueryTimeoutException;

import xyz.fenletia.dbexec.CustomExecutionRequest.InArg;
import xyz.fenletia.dbexec.oracle.OracleDbExecutor;
import xyz.fenletia.dbexec.postgres.PostgresDbExecutor;

class DbExecutionGatewayTest {

    private final DataSource ds = TestDb.postgres();
    private final DbExecutor postgres = new PostgresDbExecutor(ds);
    // On a PostgreSQL database every call of this one fails, which tells which executor was chosen.
    private final DbExecutor oracle = new OracleDbExecutor(ds);
    /**
     * On PostgreSQL this call gives exactly one row, which the asserts use as the sign that the
     * PostgreSQL executor ran.
     */
    private final CustomExecutionRequest items = CustomExecutionRequest.func("HR.PAY.ITEMS", Map.of("p_n", InArg.of(1)), null);

    @Test
    void oneExecutorIsUsedWhateverThePrimary() {
        var gateway = new DbExecutionGateway(Map.of(POSTGRES, postgres), ORACLE);
        assertEquals(1, gateway.execute(items).getRows().size());
    }

    @Test
    void withTwoExecutorsThePrimaryIsUsedElseTheVendorIsDetected() {
        Map<DbVendor, DbExecutor> both = Map.of(ORACLE, oracle, POSTGRES, postgres);

        // Primary ORACLE routes the call to the Oracle executor, and the failure message shows
        // that it was picked.
        var e = assertThrows(RuntimeException.class, () -> new DbExecutionGateway(both, ORACLE).execute(items));
        assertTrue(e.getMessage().startsWith("Oracle function call failed"), e.getMessage());
        assertEquals(1, new DbExecutionGateway(both, POSTGRES).execute(items).getRows().size());
        // Null primary with a DataSource given, so the gateway detects PostgreSQL from it and uses
        // that executor.
        assertEquals(1, new DbExecutionGateway(both, null, ds, null).execute(items).getRows().size());
        // Two executors with neither a primary nor a DataSource to detect from end in
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new DbExecutionGateway(both).execute(items));
    }

    @Test
    void missingExecutorsFailWithTheirMessages() {
        var onlyPostgres = new DbExecutionGateway(Map.of(POSTGRES, postgres));
        assertEquals("No DbExecutor registered for vendor: ORACLE",
                assertThrows(IllegalArgumentException.class, () -> onlyPostgres.executeOnOracle(items)).getMessage());

        // EnumMap accepts a null value, unlike Map.of, so ORACLE can be mapped to no executor.
        Map<DbVendor, DbExecutor> oracleMissing = new EnumMap<>(DbVendor.class);
        oracleMissing.put(POSTGRES, postgres);
        oracleMissing.put(ORACLE, null);
        assertEquals("Primary vendor ORACLE is not available", assertThrows(IllegalStateException.class,
                () -> new DbExecutionGateway(oracleMissing, ORACLE).execute(items)).getMessage());
    }

    @Test
    void defaultTimeoutReachesARequestWithoutOne() {
        // The one-second gateway default applies because this request sets no timeout of its own,
        // so the five-second sleep ends in QueryTimeoutException.
        var gateway = new DbExecutionGateway(Map.of(POSTGRES, postgres), null, null, Duration.ofSeconds(1));
        var slow = CustomExecutionRequest.proc("HR.PAY.SLEEP", Map.of("p_seconds", InArg.of(5.0)), null);
        assertThrows(QueryTimeoutException.class, () -> gateway.execute(slow));
    }
}
