/*
 * Stand-in for GETL 4 (getl.lang.sub.GetlRepository), written from this project's callers: the
 * common part of every object that a repository stores by name (connections, datasets, file
 * managers, sequences, history points and models). Its settings live in params, which the storage
 * manager saves as JSON and reads back.
 */
package getl.lang.sub

import getl.lang.Getl

trait GetlRepository {
    /** Name of the object in the repository ("group:name") */
    String dslNameObject
    /** Getl instance that owns the object */
    Getl dslCreator
    /** Object settings */
    Map<String, Object> params = new LinkedHashMap<String, Object>()

    String getDescription() { params.description as String }
    void setDescription(String value) { params.description = value }

    /** Settings as plain maps and lists for saving */
    Map<String, Object> exportParams() { CopyValue(params) as Map<String, Object> }

    /** Replace the settings with the saved ones */
    void importParams(Map<String, Object> value) {
        params.clear()
        if (value != null) params.putAll(CopyValue(value) as Map<String, Object>)
    }

    /** Deep copy of maps and lists */
    static Object CopyValue(Object value) {
        if (value instanceof Map) return (value as Map).collectEntries { k, v -> [(k): CopyValue(v)] }
        if (value instanceof List) return (value as List).collect { CopyValue(it) }
        return value
    }
}
