package xyz.fenletia.dbexec.spring;

/** Synchronization modes used by DbExecTemplate for JPA. */
public enum JpaSyncMode {
  NONE,
  FLUSH_BEFORE,
  /**
   * Flushes before execution and clears managed entities afterwards.
   */
  FLUSH_AND_CLEAR
}
