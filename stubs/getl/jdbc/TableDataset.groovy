/*
 * Stand-in for GETL 4 (getl.jdbc.TableDataset), written from this project's callers: a database
 * table given by schema and table name (kept in params).
 */
package getl.jdbc

import getl.data.Dataset

class TableDataset extends Dataset {
    String getSchemaName() { params.schemaName as String }
    void setSchemaName(String value) { params.schemaName = value }
    String getTableName() { params.tableName as String }
    void setTableName(String value) { params.tableName = value }
}
