/*
 * Runs OracleDbExecutor against database hr through a gateway with only that executor. It checks
 * each call shape: a scalar function return, a cursor-returning function, a procedure with typed
 * and untyped in-args and an OUT value, a REF_CURSOR OUT, and the message of a failed call. The
 * cursor cases run inside a TransactionTemplate on the same DataSource as the executor.
 */
package xyz.fenletia.dbexec.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import xyz.fenletia.dbexec.CustomExecutionRequest;
import xyz.fenletia.dbexec.CustomExecutionRequest.InArg;
import xyz.fenletia.dbexec.CustomExecutionRequest.OutParam;
import xyz.fenletia.dbexec.CustomExecutionResult;
import xyz.fenletia.dbexec.DbExecutionGateway;
import xyz.fenletia.dbexec.DbVendor;
import xyz.fenletia.dbexec.TestDb;

/** Runs on the Oracle stand-in, stubs/oracle-standin.sql. */
class OracleDbExecutorTest {

    private final DataSource ds = TestDb.oracleStandIn();
    /**
     * Only ORACLE is registered, and the tests call executeOnOracle directly, so no primary or
     * vendor detection is involved.
     */
    private final DbExecutionGateway gateway = new DbExecutionGateway(Map.of(DbVendor.ORACLE, new OracleDbExecutor(ds)));
    private final TransactionTemplate tx = new TransactionTemplate(new DataSourceTransactionManager(ds));

    @Test
    void scalarFunctionGivesItsDeclaredReturn() {
        var res = gateway.executeOnOracle(CustomExecutionRequest.func("HR.PAY.CALC",
                Map.of("p_x", InArg.of(21)), List.of(new OutParam("return", Types.INTEGER))));
        // Input 21 gives 42; the OutParam named return carries the function's value under that
        // key.
        assertEquals(Map.of("return", 42), res.getOut());
    }

    @Test
    @SuppressWarnings("unchecked")
    void cursorFunctionGivesRowsAndReturn() {
        var req = CustomExecutionRequest.func("HR.PAY.ITEMS", Map.of("p_n", InArg.of(2)), null);
        var res = tx.execute(status -> gateway.executeOnOracle(req));
        var rows = List.of(Map.<String, Object>of("id", 1, "name", "item 1"), Map.<String, Object>of("id", 2, "name", "item 2"));
        assertEquals(rows, res.getRows());
        // The same rows also come back under the out key return; they are compared after
        // lowerCaseRowKeys, so differences in key case do not fail the check.
        assertEquals(rows, CustomExecutionResult.lowerCaseRowKeys((List<Map<String, Object>>) res.getOut().get("return")));
    }

    @Test
    void procedureTakesTypedAndUntypedInArgsAndGivesItsOut() {
        var in = new CustomExecutionRequest.InArgs();
        // Typed with Types.INTEGER, while p_by below carries no type, so both forms of InArgs.put
        // are covered.
        in.put("p_id", 3, Types.INTEGER);
        in.put("p_by", 4);
        var res = gateway.executeOnOracle(CustomExecutionRequest.proc("HR.PAY.RAISE", in,
                List.of(new OutParam("p_new", Types.INTEGER))));
        // With p_id 3 and p_by 4, the procedure gives 34 for p_new.
        assertEquals(Map.of("p_new", 34), res.getOut());
    }

    @Test
    void procedureCursorOutComesBackAsRows() {
        var req = CustomExecutionRequest.proc("HR.PAY.OPEN_ITEMS", Map.of("p_n", InArg.of(2, Types.INTEGER)),
                List.of(new OutParam("p_items", Types.REF_CURSOR)));
        var res = tx.execute(status -> gateway.executeOnOracle(req));
        // The REF_CURSOR OUT is read into getRows, one map per cursor row.
        assertEquals(List.of(Map.<String, Object>of("id", 1), Map.<String, Object>of("id", 2)), res.getRows());
    }

    @Test
    void failingFunctionCallNamesTheCall() {
        var req = CustomExecutionRequest.func("HR.PAY.MISSING", null, List.of(new OutParam("return", Types.INTEGER)));
        var e = assertThrows(RuntimeException.class, () -> gateway.executeOnOracle(req));
        // The message starts with the call text built from the name as given, in the form { ? =
        // call SCHEMA.PKG.ROUTINE }.
        assertTrue(e.getMessage().startsWith("Oracle function call failed: { ? = call HR.PAY.MISSING }"), e.getMessage());
    }
}
