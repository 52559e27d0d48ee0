package xyz.fenletia.dbexec;

/**
 * DbExecutor: Tek DB vendor’ı için çağrı executor sözleşmesi.
 *
 * Tek metotlu olduğundan lambda / metot referansıyla implemente edilebilir.
 */
public interface DbExecutor {

    /**
     * Tek DB vendor’ı için çağrıyı çalıştırır.
     * Hem PROCEDURE hem FUNCTION çağrılarında tek noktadan yönlendirir.
     *
     * @param req Çağrı isteği (tip: PROC/FUNC, argümanlar, tip ipuçları, opsiyonel timeout)
     * @return Çağrı sonucu (rows, out, updateCount)
     */
    CustomExecutionResult execute(CustomExecutionRequest req);
}
