package xyz.fenletia.dbexec.postgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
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

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import xyz.fenletia.dbexec.CustomExecutionRequest;
import xyz.fenletia.dbexec.CustomExecutionRequest.InArg;
import xyz.fenletia.dbexec.CustomExecutionResult;
import xyz.fenletia.dbexec.DbExecutor;
import xyz.fenletia.dbexec.helper.RoutineName;

/**
 * Postgres executor:
 *
 * FUNCTION:
 * - REFCURSOR (declared out REF_CURSOR) → select schema.pkg_fn(?, ?, ...) dalam tx + "FETCH ALL FROM name"
 * - Lainnya → select * from schema.pkg_fn(?, ?, ...), fallback ke select schema.pkg_fn(?, ?, ...)
 *
 * PROCEDURE:
 * - If out declared→ "CALL schema.pkg_fn(?, ?, ...)" lalu baca out sebagai 1 baris.
 * - Else          → "CALL schema.pkg_fn(?, ?, ...)" dan return updateCount.
 */
public class PostgresDbExecutor implements DbExecutor {

    private final DataSource ds;

    public PostgresDbExecutor(DataSource ds) {
        this.ds = Objects.requireNonNull(ds, "dataSource");
    }

    @Override
    public CustomExecutionResult execute(CustomExecutionRequest req) {
        // A new template per request scopes the timeout to this call only.
        JdbcTemplate jt = new JdbcTemplate(ds);
        // Apply timeout (seconds)
        Duration t = req.getTimeout();
        if (t != null && !t.isZero() && !t.isNegative()) {
            // Whole seconds with a minimum of 1, e.g. 2500 ms becomes 2.
            jt.setQueryTimeout(Math.max((int) (t.toMillis() / 1000), 1));
        }


        RoutineName r = req.parsedRoutine();
        // Package and routine are joined by "_" and left unquoted, so Postgres folds them to lower
        // case. Example: app, billing, total gives app.billing_total.
        String qname = buildPgQualifiedName(r); // schema.pkg_routine (apa adanya)

        // Urutan params mengikuti urutan Map
        var inEntries = new ArrayList<>(req.getArgs().entrySet());
        // Arguments are positional in map iteration order and must match the function signature.
        Object[] args = inEntries.stream()
                .map(entry -> {
                    InArg ia = entry.getValue(); // bisa null
                    Object val = (ia == null) ? null : ia.value();
                    Integer sqlType = (ia == null) ? null : ia.sqlType();

                    // bawa hint tipe hanya untuk null eksplisit;jatuhkan ke SqlParameterValue(sqlType, null)
                    if (val == null && sqlType != null) {
                        // Only a typed null is wrapped, so the driver gets a type for it.
                        // bindPreparedArg and JdbcTemplate both honour SqlParameterValue.
                        return new SqlParameterValue(sqlType, null);
                    }
                    // non-null (atau null tanpa hint) cukup nilainya; JdbcTemplate akan infer bila perlu
                    return val;
                })
                .toArray();

        CustomExecutionResult res = new CustomExecutionResult();

        if (req.isFunction()) {
            // Any OUT declared as REF_CURSOR selects the cursor path, whatever its name.
            boolean declaredRefcursor = req.getOutParams().stream()
                    .anyMatch(op -> op.sqlType() == Types.REF_CURSOR);

            if (declaredRefcursor) {
                // jaga-jaga: kalau ada TX aktif dari upstream, jangan toggle/commit di sini
                boolean txActive = TransactionSynchronizationManager.isActualTransactionActive();

                Connection con = DataSourceUtils.getConnection(ds);
                boolean toggledAuto = false;
                try {
                    // kalau tidak ada TX aktif tapi autocommit true, matikan autocommit agar cursor tetap terbuka sampai di-fetch
                    if (!txActive && con.getAutoCommit()) {
                        con.setAutoCommit(false);
                        toggledAuto = true;
                    }

                    // 1) select schema.pkg_fn(?, ?, ...) → ambil nama cursor lewat PreparedStatement
                    String ph = String.join(",", Collections.nCopies(inEntries.size(), "?"));
                    // Calling the function in the select list yields one column holding the cursor
                    // name.
                    String callSql = "select " + qname + "(" + ph + ")";
                    String cursorName;
                    try (PreparedStatement ps = con.prepareStatement(callSql)) {
                        // binding args satu-per-satu agar SqlParameterValue/null typing konsisten
                        for (int i = 0; i < args.length; i++) {
                            bindPreparedArg(ps, i + 1, args[i]);
                        }
                        try (ResultSet rs = ps.executeQuery()) {
                            rs.next();
                            cursorName = rs.getString(1);
                        }
                    }

                    // 2) fetch all dari cursor, ambil rows
                    var rows = new ArrayList<Map<String, Object>>();
                    // Double quotes with inner quotes doubled make the cursor name match exactly,
                    // including its case.
                    String ident = quoteIdent(cursorName);
                    try (Statement st = con.createStatement()) {
                        try (ResultSet rs = st.executeQuery("FETCH ALL FROM " + ident)) {
                            ResultSetMetaData md = rs.getMetaData();
                            int n = md.getColumnCount();
                            while (rs.next()) {
                                var row = new LinkedHashMap<String, Object>();
                                for (int i = 1; i <= n; i++) {
                                    String key = md.getColumnLabel(i);
                                    row.put((key != null && !key.isBlank()) ? key : md.getColumnName(i), rs.getObject(i));
                                }
                                rows.add(row);
                            }
                        }
                        // tutup cursor
                        st.execute("CLOSE " + ident);
                    }

                    // 3) commit hanya kalau kita sendiri yang matikan autocommit
                    if (!txActive && toggledAuto) {
                        // Commits only the transaction this method opened by turning autocommit
                        // off.
                        con.commit();
                    }

                    return res
                            .rows(CustomExecutionResult.lowerCaseRowKeys(rows))
                            .out(Map.of());
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    // kembalikan autocommit bila sempat kita ubah
                    if (!txActive && toggledAuto) {
                        // Puts the connection back in autocommit mode before release. A failure
                        // here is ignored so the release still runs.
                        try { con.setAutoCommit(true); } catch (SQLException ignore) {}
                    }
                    DataSourceUtils.releaseConnection(con, ds);
                }
            }

            // function scalar / table
            // In a caller's transaction a refused table form would abort it: rolling back to this
            // savepoint lets the scalar form run. Each path releases it again.
            Savepoint sp = TransactionSynchronizationManager.isActualTransactionActive()
                    ? jt.execute((ConnectionCallback<Savepoint>) Connection::setSavepoint) : null;
            try {
                // coba table function: select * from pkg_fn(?, ?, ...)
                String ph = String.join(",", Collections.nCopies(inEntries.size(), "?"));
                // The set-returning form is tried first. Only its refusal as bad SQL (e.g. a bare
                // record result) falls back to the scalar form; other errors are thrown as they are.
                String sqlSet = "select * from " + qname + "(" + ph + ")";
                var rows = jt.queryForList(sqlSet, args);
                if (sp != null) jt.execute((ConnectionCallback<Void>) c -> { c.releaseSavepoint(sp); return null; });
                return res
                        .rows(CustomExecutionResult.lowerCaseRowKeys(rows))
                        .out(Map.of());
            } catch (BadSqlGrammarException e) {
                if (sp != null) jt.execute((ConnectionCallback<Void>) c -> { c.rollback(sp); c.releaseSavepoint(sp); return null; });
                // fallback : select pkg_fn(?, ?, ...)
                try {
                    String ph = String.join(",", Collections.nCopies(inEntries.size(), "?"));
                    String sqlScalar = "select " + qname + "(" + ph + ")";
                    // queryForObject expects exactly one row with one column.
                    Object ret = jt.queryForObject(sqlScalar, args, Object.class);
                    var out = new LinkedHashMap<String, Object>();
                    out.put(CustomExecutionResult.RETURN_KEY, ret);
                    return res
                            .rows(List.of()) // jangan push ke rows
                            .out(CustomExecutionResult.lowerCaseKeys(out));
                } catch (EmptyResultDataAccessException missingEx) {
                    var out = new LinkedHashMap<String, Object>();
                    // No row from the scalar select yields out.return = null rather than an error.
                    out.put(CustomExecutionResult.RETURN_KEY, null);
                    return res.rows(List.of())
                            .out(out);
                }
            }
        } else {
            // PROCEDURE path
            String ph = String.join(",", Collections.nCopies(inEntries.size(), "?"));
            String sqlCall = "call " + qname + "(" + ph + ")";

            // With declared OUTs, CALL returns one row of OUT values, read like a query.
            boolean expectOut = !req.getOutParams().isEmpty();

            if (expectOut) {
                // ambil 1 baris out
                var rows = jt.queryForList(sqlCall, args);
                // Only the first row is used; no rows gives an empty out map.
                var out = rows.isEmpty() ? Map.<String, Object>of() : rows.getFirst();
                return res.rows(List.of())
                        .out(CustomExecutionResult.lowerCaseKeys(out));
            } else {
                // Without OUTs, the update count is the only result.
                int uc = jt.update(sqlCall, args);
                return res.rows(List.of())
                        .out(Map.of())
                        .updateCount(uc);
            }
        }
    }

    // ------------ helpers ------------

    private static String buildPgQualifiedName(RoutineName r) {
        // All three name parts are required; a missing one throws NullPointerException with this
        // message.
        String schema = Objects.requireNonNull(r.schema(), "schema is required for Postgres");
        String pkg    = Objects.requireNonNull(r.pkg(), "package is required");
        String routine= Objects.requireNonNull(r.routine(), "routine is required");
        return schema + "." + pkg + "_" + routine;
    }

    private static Object unwrap(Object v) {
        return (v instanceof SqlParameterValue spv) ? spv.getValue() : v;
    }

    /** Set param ke PreparedStatement; dukung SqlParameterValue (null hint) dan biasa. */
    private static void bindPreparedArg(PreparedStatement ps, int idx, Object v) throws SQLException {
        if (v instanceof SqlParameterValue spv) {
            if (spv.getValue() == null) {
                // Typed null from a SqlParameterValue; other values carry their declared type when
                // present.
                ps.setNull(idx, spv.getSqlType());
            } else {
                ps.setObject(idx, spv.getValue(), spv.getSqlType());
            }
        } else {
            ps.setObject(idx, v);
        }
    }

    private static String quoteIdent(String name) {
        if (name == null) return "\"\"";
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
