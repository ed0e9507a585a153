/*
 * Stand-in for GETL 4 (getl.utils.DateUtils), written from this project's callers: formats and
 * parses dates with SimpleDateFormat patterns.
 */
package getl.utils

import getl.exception.ExceptionGETL

import java.text.ParsePosition
import java.text.SimpleDateFormat

/**
 * Date helpers
 */
class DateUtils {
    /** Format date by pattern (null gives null) */
    static String FormatDate(String format, Date date) {
        if (date == null) return null
        return new SimpleDateFormat(format).format(date)
    }

    /** Parse the whole value by pattern (null gives null; a bad value gives null when ignoreError) */
    static Date ParseDate(String format, String value, Boolean ignoreError = false) {
        if (value == null) return null
        def df = new SimpleDateFormat(format)
        df.lenient = false
        def pos = new ParsePosition(0)
        def res = df.parse(value, pos)
        if (res == null || pos.index != value.length()) {
            if (ignoreError) return null
            throw new ExceptionGETL("Invalid date \"$value\" for format \"$format\"!")
        }
        return res
    }
}
