/*
 * Runs PostgresDbExecutor directly on the dbexec database for each kind of routine. It covers a
 * set-returning function, a refcursor function with and without a transaction, and a function
 * whose table-form call falls back to the scalar form. It also covers procedures with and without
 * OUT values, and a timeout set on the request.
 */
package xyz.fenletia.dbexec.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.QueryTimeoutException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import xyz.fenletia.dbexec.CustomExecutionRequest;
import xyz.fenletia.dbexec.CustomExecutionRequest.InArg;
import xyz.fenletia.dbexec.CustomExecutionRequest.InArgs;
import xyz.fenletia.dbexec.CustomExecutionRequest.OutParam;
import xyz.fenletia.dbexec.TestDb;

class PostgresDbExecutorTest {

    private final DataSource ds = TestDb.postgres();
    private final PostgresDbExecutor executor = new PostgresDbExecutor(ds);

    @Test
    void setReturningFunctionGivesRowsWithLowerCasedKeys() {
        var res = executor.execute(CustomExecutionRequest.func("HR.PAY.ITEMS", Map.of("p_n", InArg.of(2)), null));
        // Rows arrive with lower-case keys id and name, even though the routine is named in upper
        // case.
        assertEquals(List.of(Map.of("id", 1, "name", "item 1"), Map.of("id", 2, "name", "item 2")), res.getRows());
    }

    @Test
    void refcursorFunctionGivesTheCursorRowsWithAndWithoutTransaction() {
        var req = CustomExecutionRequest.func("HR.PAY.CURSOR", Map.of("p_n", InArg.of(2)),
                List.of(new OutParam("c", Types.REF_CURSOR)));
        var expected = List.of(Map.<String, Object>of("id", 1), Map.<String, Object>of("id", 2));

        // Outside any transaction the executor still returns the cursor rows, and inside one it
        // gives the same list.
        assertEquals(expected, executor.execute(req).getRows());
        var tx = new TransactionTemplate(new DataSourceTransactionManager(ds));
        assertEquals(expected, tx.execute(status -> executor.execute(req)).getRows());
    }

    @Test
    void tableFormFallsBackToTheScalarFormOnlyWhenPostgresRefusesIt() {
        var pair = CustomExecutionRequest.func("HR.PAY.PAIR", Map.of("p_id", InArg.of(1)), null);
        var tx = new TransactionTemplate(new DataSourceTransactionManager(ds));
        // The out key return holds one value whose text is (1,2), both with and without a
        // transaction.
        assertEquals("(1,2)", executor.execute(pair).getOut().get("return").toString());
        assertEquals("(1,2)", tx.execute(status -> executor.execute(pair)).getOut().get("return").toString());

        // A function that raises is not run a second time, so a transaction reports its error.
        var check = CustomExecutionRequest.func("HR.PAY.CHECK", Map.of("p_id", InArg.of(7)), null);
        // The error reaches the caller as DataAccessException and carries the routine's own text
        // for item 7.
        var e = assertThrows(DataAccessException.class, () -> tx.execute(status -> executor.execute(check)));
        assertTrue(e.getMessage().contains("no item 7"), e.getMessage());
    }

    @Test
    void procedureRunsAndGivesItsOutMap() {
        // nanoTime makes the message unique, so exactly one journal row matches it even after
        // earlier runs.
        String msg = "logged at " + System.nanoTime();
        executor.execute(CustomExecutionRequest.proc("HR.PAY.LOG", Map.of("p_msg", InArg.of(msg)), null));
        assertEquals(1, new JdbcTemplate(ds).queryForObject(
                "select count(*) from hr.pay_journal where msg = ?", Integer.class, msg));

        var in = new InArgs();
        in.put("p_in", 21);
        // p_out is given both as a null in-arg and as an OutParam; with p_in 21 it comes back as
        // 42.
        in.put("p_out", InArg.of(null));
        var res = executor.execute(CustomExecutionRequest.proc("HR.PAY.DOUBLE", in,
                List.of(new OutParam("p_out", Types.INTEGER))));
        assertEquals(Map.of("p_out", 42), res.getOut());
    }

    @Test
    void requestTimeoutCancelsASlowCall() {
        // The four-argument proc sets a one-second timeout on the request itself, which cuts off
        // the five-second sleep.
        var req = CustomExecutionRequest.proc("HR.PAY.SLEEP", Map.of("p_seconds", InArg.of(5.0)), null, Duration.ofSeconds(1));
        assertThrows(QueryTimeoutException.class, () -> executor.execute(req));
    }

}
