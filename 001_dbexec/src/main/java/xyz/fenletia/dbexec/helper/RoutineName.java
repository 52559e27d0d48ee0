package xyz.fenletia.dbexec.helper;

import java.util.Objects;

/**
 * Merged rutin adını 3 parçaya ayıran küçük yardımcı.
 * Beklenen format: SCHEMA.PKG.ROUTINE
 */
public final class RoutineName {
    private final String schema;   // şema
    private final String pkg;      // paket
    private final String routine;  // rutin adı

    private RoutineName(String schema, String pkg, String routine) {
        this.schema = schema;
        this.pkg = pkg;
        this.routine = routine;
    }

    /**
     * Fabrika: merged isimden RoutineName üret.
     * Tam iki nokta beklenir. Parça adlarının boş olmamasını sağlar.
     */
    public static RoutineName parse(String merged) {
        if (merged == null || merged.isBlank()) {
            throw new IllegalArgumentException("routineName must not be null/blank. Expected SCHEMA.PKG.ROUTINE");
        }
        // Only surrounding whitespace is removed; spaces inside segments stay.
        String m = merged.trim();
        // Segments come from splitting on literal dots, which must be escaped in the regex. The
        // limit -1 keeps trailing empty segments, so "A.B.C." has four parts; "A..C" yields a blank
        // middle segment, which is rejected below.
        String[] parts = m.split("\\.", -1); // tam iki nokta

        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid routine name: \"" + merged + "\". Expected SCHEMA.PKG.ROUTINE (exactly two dots).");
        }
        // The segment names feed the error message so it says which part is blank.
        String schema = notBlank(parts[0], "schema", merged);
        String pkg = notBlank(parts[1], "package", merged);
        String routine = notBlank(parts[2], "routine", merged);

        return new RoutineName(schema, pkg, routine);
    }

    private static String notBlank(String s, String part, String original) {
        if (s == null || s.isBlank()) {
            throw new IllegalArgumentException("Invalid " + part + " segment in \"" + original + "\". Expected SCHEMA.PKG.ROUTINE");
        }
        return s;
    }

    // --- Basit erişimci / dönüşüm yardımcıları ---

    public String schema() {
        return schema;
    }

    public String pkg() {
        return pkg;
    }

    public String routine() {
        return routine;
    }

    /**
     * Merged formata döndür (SCHEMA.PKG.ROUTINE)
     */
    public String toOracleFqn() {
        return schema + "." + pkg + "." + routine;
    }

    /**
     * Postgres için düz isim (PKG_ROUTINE)
     */
    public String toPostgresFlattenedName() {
        // Case is kept as given: "HR.PAY.CALC" gives "PAY_CALC".
        return pkg + "_" + routine;
    }

    /**
     * Postgres için schema-qualified function adı (schema.PKG_ROUTINE)
     */
    public String toPostgresQualifiedFunction() {
        // "HR.PAY.CALC" gives "HR.PAY_CALC".
        return schema + "." + toPostgresFlattenedName();
    }

    @Override
    public String toString() {
        return "RoutineName{" + toOracleFqn() + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoutineName that)) return false;
        // Comparison is case-sensitive: "hr.pay.calc" does not equal "HR.PAY.CALC".
        return schema.equals(that.schema) && pkg.equals(that.pkg) && routine.equals(that.routine);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, pkg, routine);
    }

}
