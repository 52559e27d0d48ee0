package xyz.fenletia.dbexec;

/**
 * Basit vendor tanımı.
 */
public enum DbVendor {
    /**
     * Declaration order sets the gateway's EnumMap iteration order.
     */
    ORACLE,
    POSTGRES,
}
