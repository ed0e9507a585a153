/*
 * Stand-in for GETL 4 (getl.data.Field), written from this project's callers: a dataset field
 * description (name, type, length) and the field type enum used by path mask variables.
 */
package getl.data

/**
 * Dataset field
 */
class Field {
    /** Field types */
    enum Type { STRING, INTEGER, BIGINT, NUMERIC, DOUBLE, BOOLEAN, DATE, DATETIME, TEXT }

    static final Type stringFieldType = Type.STRING
    static final Type integerFieldType = Type.INTEGER
    static final Type bigintFieldType = Type.BIGINT
    static final Type dateFieldType = Type.DATE
    static final Type datetimeFieldType = Type.DATETIME

    /** Field name */
    String name
    /** Field type */
    Type type = Type.STRING
    /** Field length */
    Integer length
}
