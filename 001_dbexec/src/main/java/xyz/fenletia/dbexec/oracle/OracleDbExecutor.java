package xyz.fenletia.dbexec.oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.jdbc.datasource.DataSourceUtils;

import xyz.fenletia.dbexec.CustomExecutionRequest;
import xyz.fenletia.dbexec.CustomExecutionRequest.InArg;
import xyz.fenletia.dbexec.CustomExecutionRequest.OutParam;
import xyz.fenletia.dbexec.CustomExecutionResult;
import xyz.fenletia.dbexec.DbExecutor;
import xyz.fenletia.dbexec.helper.RoutineName;

/**
 * Oracle executor:
 * - Executes ANY FUNCTION (direct) with: return + IN params.
 * - Executes PROCEDURE via SimpleJdbcCall (general path) with declared SCALAR inputs.
 * - Cursor OUT on FUNCTION is returned in "out.return" (and lower-cased).
 */
public class OracleDbExecutor implements DbExecutor {

    private static final Log log = LogFactory.getLog(OracleDbExecutor.class);

    private final DataSource dataSource;

    public OracleDbExecutor(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    @Override
    public CustomExecutionResult execute(CustomExecutionRequest req) {
        Objects.requireNonNull(req, "request");
        // Only the function path builds its own JDBC escape call; procedures go through
        // SimpleJdbcCall.
        return req.isFunction() ? executeFunctionDirect(req) : executeProcedureSimpleJdbc(req);
    }

    /**
     * EXECUTE FUNCTION (ALL) dalam bentuk:
     *   {? = call [schema.](package.)function(?, ?, ...)}
     * Return diregistrasikan dengan sqlType dari out param "return" (default REF_CURSOR).
     * Cursor result dikembalikan sebagai rows dan di out.return (lower-cased).
     * Scalar result (return) diletakkan di out.return (lower-cased).
     */
    private CustomExecutionResult executeFunctionDirect(CustomExecutionRequest req) {
        RoutineName r = req.parsedRoutine();
        String fqn = r.toOracleFqn();

        // Ambil IN argumen sesuai urutan map
        Map<String, InArg> inArgs = safeInArgs(req.getArgs());
        // Placeholder positions follow this key order, so the args map must iterate in the
        // routine's parameter order.
        List<String> inOrder = new ArrayList<>(inArgs.keySet()); // urutan yang konsisten
        int inCount = inOrder.size();

        // Bangun SQL escape-call: {? = call fqn(?, ?, ...)}
        String placeholders = inCount == 0 ? "" : String.join(",", Collections.nCopies(inCount, "?"));
        // With no IN args the parentheses are dropped, e.g. "{ ? = call s.p.f }"; two args give "{
        // ? = call s.p.f(?,?) }".
        String callSql = (inCount == 0)
                ? "{ ? = call " + fqn + " }"
                : "{ ? = call " + fqn + "(" + placeholders + ") }";

        if (log.isDebugEnabled()) {
            log.debug("OracleDbExecutor function call: " + callSql);
        }

        // Resolved before the call because it is both the registered OUT type of position 1 and
        // the switch between cursor and scalar handling below.
        int returnSqlType = resolveReturnSqlType(req); // biasanya REF_CURSOR utk Oracle REF CURSOR
        // Taken through DataSourceUtils so a Spring-managed transaction's connection is reused; it
        // is released in the finally block, not closed by the try-with-resources.
        Connection con = DataSourceUtils.getConnection(dataSource);
        try (CallableStatement cs = con.prepareCall(callSql)) {
            applyTimeout(cs, req.getTimeout());

            // Bind return
            cs.registerOutParameter(1, returnSqlType);

            // Bind IN params berdasarkan urutan inOrder, index dimulai dari 2 (1 = return)
            int pos = 2;
            // Position 1 is the return value, so IN args bind from 2. A null value with no sqlType
            // falls through to untyped setObject(null).
            for (String name : inOrder) {
                InArg in = inArgs.get(name); // bisa null → dianggap 'value absent'
                Object val = (in == null) ? null : in.value();
                Integer sqlType = (in == null) ? null : in.sqlType();

                // kalau value null dan sqlType diberikan, bind-null bertipe
                if (val == null && sqlType != null) {
                    cs.setNull(pos++, sqlType);
                } else if (sqlType != null) {
                    cs.setObject(pos++, val, sqlType);
                } else {
                    cs.setObject(pos++, val);
                }
            }

            cs.execute();

            // Ambil return function
            Object ret = cs.getObject(1);

            CustomExecutionResult res = new CustomExecutionResult();
            // Jika return type cursor atau driver return ResultSet
            if (returnSqlType == Types.REF_CURSOR || ret instanceof ResultSet) {
                // The cursor is read while cs is still open, because closing the statement first
                // would invalidate the ResultSet.
                ResultSet rs = (ret instanceof ResultSet) ? (ResultSet) ret : (ResultSet) cs.getObject(1);
                try {
                    List<Map<String, Object>> rows = mapRows(rs);
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put(CustomExecutionResult.RETURN_KEY, rows);
                    // Cursor rows appear twice: as result rows and under the out key "return".
                    return res.rows(CustomExecutionResult.lowerCaseRowKeys(rows))
                              .out(CustomExecutionResult.lowerCaseKeys(out));
                } finally {
                    // tutup cursor
                    try { if (rs != null) rs.close(); } catch (Exception ignore) {}
                }
            } else {
                // Scalar / non-cursor
                Map<String, Object> out = new LinkedHashMap<>();
                out.put(CustomExecutionResult.RETURN_KEY, ret);
                return res.rows(List.of())
                          .out(CustomExecutionResult.lowerCaseKeys(out));
            }
        } catch (SQLException e) {
            // The message carries the full call text and routine name, and the SQLException is
            // kept as the cause.
            String msg = "Oracle function call failed: " + callSql
                    + " ; routine=" + req.getRoutineName()
                    + " ; cause=" + e.getMessage();
            throw new RuntimeException(msg, e);
        } finally {
            // Release rather than close, so a transaction-bound connection stays open for its
            // owner.
            DataSourceUtils.releaseConnection(con, dataSource);
        }
    }

    /**
     * Execute PROCEDURE (ALL).
     *
     * - Semua IN params dideklarasikan sebagai SqlParameter (tanpa sqlType: TYPE_UNKNOWN).
     * - OUT params dideklarasikan; REF CURSOR dipetakan dengan ColumnMapRowMapper.
     * - Rows diambil dari cursor pertama (jika ada), out berisi seluruh hasil.
     */
    private CustomExecutionResult executeProcedureSimpleJdbc(CustomExecutionRequest req) {
        RoutineName r = req.parsedRoutine();

        // A fresh JdbcTemplate per request keeps the timeout set below from affecting other calls.
        JdbcTemplate jt = new JdbcTemplate(dataSource);
        // Apply timeout (seconds)
        Duration timeout = req.getTimeout();
        if (timeout != null && !timeout.isZero() && !timeout.isNegative()) {
            // Whole seconds, rounded down but at least 1: 300 ms gives 1, 1500 ms gives 1, 2999 ms
            // gives 2.
            jt.setQueryTimeout(Math.max((int) (timeout.toMillis() / 1000), 1));
        }
        // Keys in the returned OUT map can be looked up regardless of case.
        jt.setResultsMapCaseInsensitive(true);

        // SimpleJdbcCall tanpa metadata otomatis.
        SimpleJdbcCall call = new SimpleJdbcCall(jt)
                .withoutProcedureColumnMetaDataAccess()
                .withSchemaName(r.schema())
                .withCatalogName(r.pkg())
                .withProcedureName(r.routine());

        // Deklarasikan IN params Scalar
        Map<String, InArg> inArgs = safeInArgs(req.getArgs());
        // With metadata access off, only parameters declared here are known to the call. IN args
        // without a sqlType are declared as TYPE_UNKNOWN, so they are bound without a type hint.
        for (var e : inArgs.entrySet()) {
            InArg ia = e.getValue();
            int sqlType = (ia != null && ia.sqlType() != null) ? ia.sqlType() : SqlTypeValue.TYPE_UNKNOWN;
            call = call.declareParameters(new SqlParameter(e.getKey(), sqlType));
        }

        // Deklarasikan OUT params yg kita baca
        if (req.getOutParams() != null) {
            for (OutParam op : req.getOutParams()) {
                // A cursor OUT gets a row mapper, so execute() puts a List of column maps under
                // that parameter name.
                if (op.sqlType() == Types.REF_CURSOR) {
                    // REF CURSOR. execute() akan mengembalikan List<Map<...>> karena rowmapper tersedia.
                    call = call.declareParameters(new SqlOutParameter(op.name(), Types.REF_CURSOR,
                            new ColumnMapRowMapper()));
                } else {

                    call = call.declareParameters(new SqlOutParameter(op.name(), op.sqlType()));
                }
            }
        }


        // Bind IN params
        MapSqlParameterSource in = new MapSqlParameterSource();
        // Every IN value is supplied by name, typed or not; a null InArg is bound as null.
        if (!inArgs.isEmpty()) {
            for (var e : inArgs.entrySet()) {
                String name = e.getKey();
                InArg ia = e.getValue();
                Object val = (ia == null) ? null : ia.value();
                in.addValue(name, val);
            }
        }
        // Execute
        Map<String, Object> out = call.execute(in);


        // Rows come from the first OUT value that is a non-empty list of maps, in out's iteration
        // order. out itself keeps every value.
        List<Map<String, Object>> cursorRows = firstCursorRows(out);

        CustomExecutionResult res = new CustomExecutionResult();
        if (cursorRows != null) {
            return res.rows(CustomExecutionResult.lowerCaseRowKeys(cursorRows))
                    .out(CustomExecutionResult.lowerCaseKeys(out));
        } else {
            return res.rows(List.of())
                    .out(CustomExecutionResult.lowerCaseKeys(out));
        }
    }

    // ===================== Helpers (Oracle) =====================

    private static Map<String, InArg> safeInArgs(Map<String, InArg> m) {
        // A null args map is treated as "no IN args".
        return (m == null) ? Map.of() : m;
    }

    private static List<Map<String, Object>> mapRows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        while (rs.next()) {
            var row = new LinkedHashMap<String, Object>(cols);
            for (int i = 1; i <= cols; i++) {
                String key = md.getColumnLabel(i);
                // The label is preferred so aliases survive. A repeated key overwrites the earlier
                // column in the same row.
                if (key == null || key.isBlank()) key = md.getColumnName(i);
                row.put(key, rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Ambil rows pertama yang berupa List<Map<...>> dari out. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> firstCursorRows(Map<String, Object> out) {
        if (out == null) return null;
        for (Object v : out.values()) {
            // An empty cursor list does not count here, so it leaves rows empty.
            if (v instanceof List<?> list && (!list.isEmpty() && list.get(0) instanceof Map)) {
                return (List<Map<String, Object>>) v;
            }
        }
        return null;
    }

    /** Ambil sqlType return dari out param bernama "return"; default REF_CURSOR. */
    private static int resolveReturnSqlType(CustomExecutionRequest req) {
        if (req.getOutParams() != null) {
            for (OutParam op : req.getOutParams()) {
                // Case-insensitive match on "return"; the first match wins.
                if ("return".equalsIgnoreCase(op.name())) return op.sqlType();
            }
        }
        // When no "return" OUT is declared, the function is assumed to return a cursor. Scalar
        // functions therefore need a declared "return" with its type.
        return Types.REF_CURSOR;
    }

    private static void applyTimeout(Statement st, Duration timeout) throws SQLException {
        if (timeout == null || timeout.isZero() || timeout.isNegative()) return;
        // Same rounding as the procedure path, e.g. 1500 ms becomes 1 second.
        st.setQueryTimeout(Math.max((int) (timeout.toMillis() / 1000), 1));
    }
}
