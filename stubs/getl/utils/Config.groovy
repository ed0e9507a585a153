/*
 * Stand-in for GETL 4 (getl.utils.Config), written from this project's callers: tells whether the
 * OS is Windows and gives the system properties as a map for macro expansion.
 */
package getl.utils

/**
 * Configuration helpers
 */
class Config {
    /** Running on Windows */
    static Boolean isWindows() {
        return System.getProperty('os.name').toLowerCase().startsWith('windows')
    }

    /** System properties as a new map */
    static Map<String, String> SystemProps() {
        def res = new LinkedHashMap<String, String>()
        System.properties.stringPropertyNames().each { name -> res.put(name, System.getProperty(name)) }
        return res
    }
}
