/*
 * Stand-in for GETL 4 (getl.csv.CSVDataset), written from this project's callers: a CSV file with
 * the given fields; rows are appended to it and read back.
 */
package getl.csv

import getl.data.Dataset

import java.text.SimpleDateFormat

class CSVDataset extends Dataset {
    String fieldDelimiter = ','
    Boolean header = true
    Boolean escaped = false
    Boolean autoSchema = false
    String codePage = 'utf-8'
    /** File of the dataset */
    String fileName

    String fullFileName() { new File(fileName).absolutePath }

    /** Append a row, writing the header first into an empty file */
    void appendRow(Map row) {
        def file = new File(fullFileName())
        file.parentFile?.mkdirs()
        def text = new StringBuilder()
        if (header && (!file.exists() || file.length() == 0)) text << field*.name.join(fieldDelimiter) << '\n'
        text << field.collect { f ->
            def v = row.get(f.name)
            (v instanceof Date) ? new SimpleDateFormat('yyyy-MM-dd HH:mm:ss').format(v as Date) : (v?.toString() ?: '')
        }.join(fieldDelimiter) << '\n'
        file.append(text.toString(), codePage)
    }

    /** Rows of the file */
    List<Map> rows() {
        def lines = new File(fullFileName()).readLines(codePage).findAll { it.length() > 0 }
        if (header && !lines.isEmpty()) lines = lines.tail()
        return lines.collect { line ->
            def values = line.split(java.util.regex.Pattern.quote(fieldDelimiter), -1)
            def res = [:]
            field.eachWithIndex { f, i -> res.put(f.name, (i < values.length) ? values[i] : null) }
            res
        }
    }
}
