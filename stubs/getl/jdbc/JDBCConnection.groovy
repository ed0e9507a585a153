/*
 * Stand-in for GETL 4 (getl.jdbc.JDBCConnection), written from this project's callers: a JDBC
 * connection over java.sql given by connectURL, login, password and driverName (kept in params),
 * that reads the tables and views of the database.
 */
package getl.jdbc

import getl.data.Connection
import getl.driver.Driver

import java.sql.DriverManager

class JDBCConnection extends Connection {
    String getConnectURL() { params.connectURL as String }
    void setConnectURL(String value) { params.connectURL = value }
    String getLogin() { params.login as String }
    void setLogin(String value) { params.login = value }
    String getPassword() { params.password as String }
    void setPassword(String value) { params.password = value }
    String getDriverName() { params.driverName as String }
    void setDriverName(String value) { params.driverName = value }

    private java.sql.Connection sqlConnection
    /** Opened java.sql connection */
    java.sql.Connection getSqlConnection() {
        connected = true
        return sqlConnection
    }

    @Override
    protected void doConnect() {
        if (driverName != null) Class.forName(driverName)
        sqlConnection = DriverManager.getConnection(connectURL, login, password)
    }

    @Override
    protected void doDisconnect() {
        sqlConnection?.close()
        sqlConnection = null
    }

    /** Connection with the same settings */
    JDBCConnection cloneConnection() {
        def res = new JDBCConnection()
        res.importParams(exportParams())
        res.dslCreator = dslCreator
        return res
    }

    /** Driver of the connection */
    Driver getCurrentJDBCDriver() { new Driver(getSqlConnection().metaData) }

    /** Tables and views of the database, without the system schemas */
    List<TableDataset> retrieveDatasets(Map opts = null) {
        def res = [] as List<TableDataset>
        getSqlConnection().metaData.getTables(null, null, '%', null).withCloseable { rs ->
            while (rs.next()) {
                def type = rs.getString('TABLE_TYPE')
                def schema = rs.getString('TABLE_SCHEM')
                if (!(type in ['TABLE', 'BASE TABLE', 'VIEW']) || schema?.toUpperCase() in ['INFORMATION_SCHEMA', 'PG_CATALOG', 'SYS'])
                    continue
                def ds = (type == 'VIEW') ? new ViewDataset() : new TableDataset()
                ds.connection = this
                ds.schemaName = schema
                ds.tableName = rs.getString('TABLE_NAME')
                res << ds
            }
        }
        return res
    }
}
