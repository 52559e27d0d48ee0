/*
 * Enumerates seven SQL value kinds: scalar types plus cursor and result-set forms.
 */
package xyz.fenletia.dbexec.model;

public enum SqlType {
    NUMBER,
    VARCHAR,
    DATE,
    TIMESTAMP,
    BOOLEAN,
    CURSOR,
    RESULT_SET
}
