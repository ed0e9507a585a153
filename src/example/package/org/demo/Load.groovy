package org.demo

import getl.lang.Getl

/** Loads rows into a table */
class Load extends Getl {
    public String table = 'sales'
    public Integer rows

    Object run() {
        println "Loaded ${rows ?: 0} rows to $table"
        return null
    }
}
