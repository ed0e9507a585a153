/*
 * Stand-in for GETL 4 (getl.utils.Logs), written from this project's callers: logging start-up and
 * conversion of a level name to java.util.logging.Level.
 */
package getl.utils

import getl.exception.ExceptionGETL

import java.util.logging.Level

/**
 * Logging helpers
 */
class Logs {
    /** Init was called */
    static Boolean isInit = false

    /** Initialize logging */
    static void Init() {
        isInit = true
    }

    /** Level by name (case-insensitive; WARN and ERROR are accepted) */
    static Level StrToLevel(String value) {
        if (value == null) throw new ExceptionGETL('Required level name!')
        def name = value.trim().toUpperCase()
        if (name == 'WARN') name = 'WARNING'
        else if (name == 'ERROR') name = 'SEVERE'
        try {
            return Level.parse(name)
        }
        catch (IllegalArgumentException ignored) {
            throw new ExceptionGETL("Unknown log level \"$value\"!")
        }
    }
}
