/*
 * Stand-in for GETL 4 (getl.utils.MapUtils), written from this project's callers: removes map
 * entries in place and deep-copies maps.
 */
package getl.utils

/**
 * Map helpers
 */
class MapUtils {
    /** Remove entries for which the closure {k, v -> } returns true */
    static void RemoveKeys(Map map, Closure<Boolean> where) {
        map.keySet().toList().each { k ->
            if (where.call(k, map.get(k))) map.remove(k)
        }
    }

    /** Remove the given keys */
    static void RemoveKeys(Map map, List keys) {
        keys.each { k -> map.remove(k) }
    }

    /** Deep copy of map (nested maps and lists) without the given top-level keys */
    static Map Copy(Map map, List<String> excludeKeys = null) {
        if (map == null) return null
        def res = new LinkedHashMap()
        map.each { k, v ->
            if (excludeKeys == null || !(k in excludeKeys)) res.put(k, CopyValue(v))
        }
        return res
    }

    /** Deep copy of value */
    private static Object CopyValue(Object value) {
        if (value instanceof Map) return Copy(value as Map)
        if (value instanceof List) return (value as List).collect { CopyValue(it) }
        return value
    }
}
