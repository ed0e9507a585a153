/*
 * Stand-in for GETL 4 (getl.driver.Driver), written from this project's callers: tells what the
 * database of a JDBC connection supports.
 */
package getl.driver

import java.sql.DatabaseMetaData

class Driver {
    static enum Support { SCHEMA }

    Driver(DatabaseMetaData meta) { this.meta = meta }
    private final DatabaseMetaData meta

    Boolean isSupport(Support feature) {
        switch (feature) {
            case Support.SCHEMA: return meta.supportsSchemasInTableDefinitions()
        }
        return false
    }
}
