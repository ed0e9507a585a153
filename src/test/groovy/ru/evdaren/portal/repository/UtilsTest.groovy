/*
 * Tests the Utils conversions: maps and lists to text and back, the check for empty keys, and path
 * masks with typed variables, both parsed and refused.
 */
package ru.evdaren.portal.repository

import org.junit.jupiter.api.Test

import ru.evdaren.portal.repository.engine.Utils
import ru.evdaren.portal.repository.exceptions.ExceptionRepository

import static org.junit.jupiter.api.Assertions.*

class UtilsTest {
    @Test
    void mapAndListText() {
        def text = Utils.Object2String([a: 1, b: [1, 'x'], c: [d: 'е']])
        // The outer map is expected in bracket form and the nested map in braces, with the
        // Cyrillic letter kept as is.
        assertEquals('["a":1,"b":[1,"x"],"c":{"d":"е"}]', text)
        assertEquals([a: 1, b: [1, 'x'], c: [d: 'е']], Utils.String2Map(text))
        assertEquals([1, 'x'], Utils.String2List(Utils.Object2String([1, 'x'])))
        // An empty map or list is expected to give an empty string.
        assertEquals('', Utils.Object2String([:]))
        assertEquals('', Utils.Object2String([]))
    }

    @Test
    void checkMapRefusesEmptyKeys() {
        Utils.CheckMap([a: [b: 1]], 'root')
        // Nested maps with real keys pass, and so does null.
        Utils.CheckMap(null)
        // A blank key counts as empty. The message names the path root.a and the class only when
        // they are given.
        def e = assertThrows(ExceptionRepository) { Utils.CheckMap([a: [' ': 1]], 'root', 'Demo') }
        assertEquals('Detect empty key name for property "root.a" for an object with class "Demo"!', e.message)
        e = assertThrows(ExceptionRepository) { Utils.CheckMap([a: [' ': 1]]) }
        assertEquals('Detect empty key name!', e.message)
    }

    @Test
    void pathMaps() {
        def map = [mask: '{date}/file_{num}.{ext}', vars: [date: [type: 'DATE', format: 'yyyyMMdd'],
                   num: [type: 'INTEGER', length: 2], ext: [type: 'STRING', format: '/csv|txt/']]]
        assertEquals('{date}/file_{num}.{ext}', Utils.PathMap2String(map))

        // Rebuilding from the mask alone is expected to recover the variables in the order they
        // appear in the mask.
        def back = Utils.String2PathMap(map.mask as String)
        assertEquals(map.mask, back.mask)
        assertEquals(['date', 'num', 'ext'], (back.vars as Map).keySet().toList())

        // The date is read with its yyyyMMdd format and given back as 2020-01-31, num becomes an
        // Integer, and ext must match the /csv|txt/ pattern.
        def parsed = Utils.PathMaskTestParse(map, '20200131/file_12.csv')
        assertEquals([date: '2020-01-31', num: 12, ext: 'csv'], parsed.vars)
        assertNotNull(parsed.regexp)
        // A three-digit num breaks the length of 2, and xml fails the ext pattern; both give empty
        // vars.
        assertEquals([:], Utils.PathMaskTestParse(map, '20200131/file_123.csv').vars)
        assertEquals([:], Utils.PathMaskTestParse(map, '20200131/file_12.xml').vars)
        assertEquals([:], Utils.String2PathMap(''))
    }

    @Test
    void pathMapErrors() {
        assertThrows(NullPointerException) { Utils.PathMap2Path(null) }
        // A map without a mask, a variable without a type and a BOOLEAN variable are all refused.
        assertThrows(ExceptionRepository) { Utils.PathMap2Path([vars: [:]]) }
        assertThrows(ExceptionRepository) { Utils.PathMap2Path([mask: '{a}', vars: [a: [format: 'x']]]) }
        assertThrows(ExceptionRepository) { Utils.PathMap2Path([mask: '{a}', vars: [a: [type: 'BOOLEAN']]]) }
    }
}
