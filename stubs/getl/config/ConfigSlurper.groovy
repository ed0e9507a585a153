/*
 * Stand-in for GETL 4 (getl.config.ConfigSlurper), written from this project's callers: reads a
 * config file in Groovy ConfigSlurper syntax and returns it as plain nested maps, so a missing key
 * gives null.
 */
package getl.config

/**
 * Configuration file reader
 */
class ConfigSlurper {
    /** Load config file (UTF-8) as a plain map */
    static Map<String, Object> LoadConfigFile(File file) {
        def config = new groovy.util.ConfigSlurper().parse(file.getText('utf-8'))
        return ToMap(config)
    }

    /** Convert config object to plain nested maps */
    private static Map<String, Object> ToMap(Map config) {
        def res = new LinkedHashMap<String, Object>()
        config.each { k, v ->
            res.put(k as String, (v instanceof Map) ? ToMap(v as Map) : v)
        }
        return res
    }
}
