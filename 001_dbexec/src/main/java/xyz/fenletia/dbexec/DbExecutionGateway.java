package xyz.fenletia.dbexec;

import java.sql.Connection;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.lang.Nullable;

/**
 * DbExecutionGateway
 *
 * Tek noktadan çalışma anında vendor seçimli yönlendirme yapar.
 *
 * Strateji:
 * 1) Sadece bir DbExecutor bulunuyorsa, onu kullanır.
 * 2) Birden fazla varsa:
 *    - primaryVendor set edilmişse onu kullanır
 *    - set edilmemişse vendor-detect için DataSource gerekir
 */
public class DbExecutionGateway {

    private final Map<DbVendor, DbExecutor> executors;
    @Nullable
    private final DbVendor primaryVendor;

    // Opsiyonel: primary yoksa metadata üzerinden vendor tespitinin yapılacağı DataSource.
    @Nullable
    private final DataSource dataSource;

    // Opsiyonel: varsayılan timeout (request üzerinde yoksa).
    @Nullable
    private final Duration defaultTimeout;

    /**
     * Tam yapılandırma.
     *
     * @param executors      En az 1 adet DbExecutor ve ait olduğu DbVendor eşlemesi
     * @param primaryVendor  Birden fazla DB varsa hedef vendor (null olabilir)
     * @param dataSource     primary null ise vendor-detect için gereken DataSource (null olabilir)
     * @param defaultTimeout istekte timeout yoksa uygulanacak varsayılan
     */
    public DbExecutionGateway(Map<DbVendor, DbExecutor> executors,
                              @Nullable DbVendor primaryVendor,
                              @Nullable DataSource dataSource,
                              @Nullable Duration defaultTimeout) {
        Objects.requireNonNull(executors, "executors");
        if (executors.isEmpty()) {
            throw new IllegalArgumentException("At least one DbExecutor must be provided");
        }
        // Copying into an EnumMap rejects null keys and orders executors by DbVendor declaration
        // order. Later changes to the caller's map are not seen.
        this.executors = new EnumMap<>(DbVendor.class);
        this.executors.putAll(executors);
        this.primaryVendor = primaryVendor;
        this.dataSource = dataSource;
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Primary vendor bilinen durumda kısa yol (dataSource gerekmez).
     */
    public DbExecutionGateway(Map<DbVendor, DbExecutor> executors,
                              @Nullable DbVendor primaryVendor) {
        this(executors, primaryVendor, null, null);
    }

    /**
     * Tek executor varsa hiçbir şey bilinmese de bu kısa yol kullanılabilir.
     */
    public DbExecutionGateway(Map<DbVendor, DbExecutor> executors) {
        this(executors, null, null, null);
    }

    /**
     * Ana giriş noktası. Otomatik vendor seçimi yapar (gerekirse metadata üzerinden).
     */
    public CustomExecutionResult execute(CustomExecutionRequest req) {
        Objects.requireNonNull(req, "req");

        // Varsayılan timeout uygula (request timeout null ise)
        CustomExecutionRequest effectiveReq = (req.getTimeout() == null && defaultTimeout != null)
                ? req.withTimeout(defaultTimeout)
                : req;

        // 1) Tek executor -> doğrudan delegasyon
        if (this.executors.size() == 1) {
            // With one executor, primaryVendor and dataSource are ignored, even if primaryVendor
            // names a different vendor.
            return this.executors.values().iterator().next().execute(effectiveReq);
        }
        // 2) Primary tanımlıysa onu kullan
        if (this.primaryVendor != null) {
            DbExecutor exec = this.executors.get(this.primaryVendor);
            // A primary vendor without an executor is only detected here, on every call, not at
            // construction.
            if (exec == null) {
                throw new IllegalStateException("Primary vendor " + this.primaryVendor + " is not available");
            }
            return exec.execute(effectiveReq);
        }
        // 3) Metadata ile vendor tespiti (DataSource gerekli)
        DbVendor detected = detectVendorFromMetadata();
        DbExecutor exec = this.executors.get(detected);
        if (exec == null) {
            throw new IllegalStateException("Detected vendor " + detected + " has no registered executor. Available: " + this.executors.keySet());
        }
        return exec.execute(effectiveReq);
    }

    /**
     * İsteği belirtilen vendor'ın executor'ında çalıştırır.
     */
    public CustomExecutionResult executeOn(DbVendor vendor, CustomExecutionRequest req) {
        // A null vendor finds no entry and ends in the IllegalArgumentException below.
        DbExecutor exec = this.executors.get(vendor);
        if (exec == null) {
            throw new IllegalArgumentException("No DbExecutor registered for vendor: " + vendor);
        }
        // Same default-timeout rule as execute. req is not null-checked here, so a null req fails
        // on getTimeout.
        CustomExecutionRequest effectiveReq = (req.getTimeout() == null && defaultTimeout != null)
                ? req.withTimeout(defaultTimeout)
                : req;
        return exec.execute(effectiveReq);
    }

    /**
     * Oracle üzerinde çağrı.
     */
    public CustomExecutionResult executeOnOracle(CustomExecutionRequest req) {
        return executeOn(DbVendor.ORACLE, req);
    }

    /**
     * Postgres üzerinde çağrı.
     */
    public CustomExecutionResult executeOnPostgres(CustomExecutionRequest req) {
        return executeOn(DbVendor.POSTGRES, req);
    }

    @Nullable
    public DbVendor getPrimaryVendor() {
        return primaryVendor;
    }

    // === Private helpers ===

    private DbVendor detectVendorFromMetadata() {
        if (this.dataSource == null) {
            throw new IllegalStateException(
                    "Multiple DbExecutors registered but no primary vendor configured and no DataSource provided for auto-detect. " +
                            "Provide a primary or wire DataSource."
            );
        }
        // try-with-resources closes the connection on both success and failure.
        try (Connection c = this.dataSource.getConnection()) {
            // Matching is by substring: "PostgreSQL" lowercases to "postgresql", which contains
            // "postgres".
            String name = c.getMetaData().getDatabaseProductName().toLowerCase();
            if (name.contains("oracle")) return DbVendor.ORACLE;
            if (name.contains("postgres")) return DbVendor.POSTGRES;
            throw new IllegalStateException("Unsupported database product: " + name);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to detect vendor from DataSource metadata", e);
        }
    }

}
