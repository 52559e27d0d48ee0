package xyz.fenletia.dbexec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Daha açıklayıcı ve kullanımı kolay çağrı sonucu.
 *
 * - rows: SELECT (procedure içi ResultSet/refcursor) sonuçları
 * - out: OUT/INOUT parametre çıktıları (procedure) veya {@link #RETURN_KEY} ile function dönüşü
 * - updateCount: DML etkilenen satır sayısı
 */
public class CustomExecutionResult {

    /**
     * Function çağrılarında dönüş değerini out haritasında taşırken kullanılacak anahtar.
     */
    public static final String RETURN_KEY = "return";

    // Varsayılan olarak boş
    private List<Map<String, Object>> rows = List.of();
    private Map<String, Object> out = Map.of();

    // Etkilenen satır sayısı
    private int updateCount;

    // =========================================================================
    // Builder-benzeri yazıcılar (fluent)
    // =========================================================================

    public CustomExecutionResult rows(List<Map<String, Object>> rows) {
        // The list is stored without copying, so the caller's later changes show through here, and
        // in equals and hashCode.
        this.rows = (rows == null) ? List.of() : rows;
        return this;
    }

    public CustomExecutionResult out(Map<String, Object> out) {
        // Stored without copying; null becomes an immutable empty map.
        this.out = (out == null) ? Map.of() : out;
        return this;
    }

    public CustomExecutionResult updateCount(int updateCount) {
        this.updateCount = updateCount;
        return this;
    }

    // =========================================================================
    // Getter’lar
    // =========================================================================

    /**
     * ResultSet (veya sys_refcursor) çıktıları.
     */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    /**
     * OUT/INOUT parametreleri veya function return değeri için key-value çıktılar.
     */
    public Map<String, Object> getOut() {
        return out;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    // =========================================================================
    // Yardımcılar
    // =========================================================================

    /**
     * Function çağrıları için dönüş değeri.
     */
    public Optional<Object> getReturnValue() {
        // A missing key and a key mapped to null both give an empty Optional.
        return Optional.ofNullable(out.get(RETURN_KEY));
    }

    /**
     * Satır var mı.
     */
    public boolean hasRows() {
        return rows != null && !rows.isEmpty();
    }

    /**
     * İlk satır (varsa).
     */
    public Optional<Map<String, Object>> firstRow() {
        return (rows != null && !rows.isEmpty()) ? Optional.of(rows.get(0)) : Optional.empty();
    }

    /**
     * Out değerini lowerCase anahtarla okur.
     */
    public Optional<Object> getOutValue(String name) {
        // Only the looked-up name is lowercased, not the stored keys. getOutValue("P_ID") reads
        // "p_id", so an out map with uppercase keys needs lowerCaseKeys first.
        if (name == null || out == null || out.isEmpty()) return Optional.empty();
        return Optional.ofNullable(out.get(name.toLowerCase(Locale.ROOT)));
    }

    // =========================================================================
    // Statik anahtar dönüştürücüler
    // =========================================================================

    // Not: Büyük harf anahtar döndüren driver'lar için yardımcı.
    public static Map<String, Object> lowerCaseKeys(Map<String, Object> src) {
        // Returns a new mutable map even for empty input, never a shared instance.
        if (src == null || src.isEmpty()) return new LinkedHashMap<>();
        Map<String, Object> m = new LinkedHashMap<>(src.size());
        for (Map.Entry<String, Object> e : src.entrySet()) {
            // Keys that differ only by case collapse: "ID" then "id" leaves one "id" entry holding
            // the later value. A null key stays null.
            m.put(e.getKey() == null ? null : e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        return m;
    }

    // Her satırın anahtarlarını lowerCase yapar.
    public static List<Map<String, Object>> lowerCaseRowKeys(List<Map<String, Object>> rows) {
        // Empty or null input gives an immutable List.of(); otherwise the result is a mutable
        // ArrayList.
        if (rows == null || rows.isEmpty()) return List.of();
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // A null row becomes an empty map.
            list.add(lowerCaseKeys(row));
        }
        return list;
    }

    // =========================================================================
    // toString/equals/hashCode
    // =========================================================================

    @Override
    public String toString() {
        // Only the row count and out key names are printed, never values.
        int rSize = rows == null ? 0 : rows.size();
        Set<String> keys = out == null ? Set.of() : out.keySet();
        return "CustomExecutionResult{" +
                "rows=" + rSize +
                ", outKeys=" + keys +
                ", updateCount=" + updateCount +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomExecutionResult that)) return false;
        // Compares the content of rows and out, which may be caller-owned mutable collections.
        return updateCount == that.updateCount
                && Objects.equals(rows, that.rows)
                && Objects.equals(out, that.out);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rows, out, updateCount);
    }

}
