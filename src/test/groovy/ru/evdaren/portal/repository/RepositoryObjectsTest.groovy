/*
 * Tests the repository objects that come from storage: the dependency tree of a connection, the
 * object tree of a repository, and the listing of database tables for selection. The
 * CreateRepository helper saves an H2 connection and a table dataset that refers to it by name. It
 * then unregisters the repository and registers the folder again, so both tests work on objects
 * read back from storage rather than on the registered instances.
 */
package ru.evdaren.portal.repository

import getl.jdbc.JDBCConnection
import getl.jdbc.TableDataset
import org.junit.jupiter.api.Test

import ru.evdaren.portal.repository.dto.DependenciesTree
import ru.evdaren.portal.repository.dto.SelectTables
import ru.evdaren.portal.repository.engine.Repositories
import ru.evdaren.portal.repository.engine.Repository
import ru.evdaren.portal.repository.exceptions.ExceptionRepository

import static org.junit.jupiter.api.Assertions.*

class RepositoryObjectsTest {
    private static Repository CreateRepository() {
        def root = TestSpace.Init()
        new File(root, 'rep').mkdirs()
        def rep = Repositories.CreateRepository('objects', "$root/rep", 'secret', ['dev'], 'dev', false)
        def storage = rep.getl.repositoryStorageManager
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes, so tables created in one test step are still there later.
        def con = new JDBCConnection(connectURL: 'jdbc:h2:mem:objects;DB_CLOSE_DELAY=-1', login: 'sa', password: '')
        rep.getl.repositoryObjects('RepositoryConnections').register('db:h2', con)
        storage.saveObject('RepositoryConnections', con)
        def orders = new TableDataset(schemaName: 'SALES', tableName: 'ORDERS')
        // The dataset refers to its connection by repository name; this link is what the
        // dependency tree follows.
        orders.params.connection = 'db:h2'
        orders.description = 'Orders'
        rep.getl.repositoryObjects('RepositoryDatasets').register('sales:orders', orders)
        storage.saveObject('RepositoryDatasets', orders)
        Repositories.UnregisterRepository('objects')
        return Repositories.RegisterRepository('objects', "$root/rep", null)
    }

    @Test
    void dependenciesAndTree() {
        def rep = CreateRepository()
        // The expected tree has the connection as its root, one Datasets group, and sales:orders
        // with its description and class name. The dataset has no dependents of its own.
        def tree = DependenciesTree.BuildFromObject('RepositoryConnections', 'db:h2', rep)
        assertEquals('db:h2', tree.name)
        assertEquals(['Datasets'], tree.data*.name)
        assertEquals(['sales:orders'], tree.data[0].data*.name)
        assertEquals('Orders', tree.data[0].data[0].description)
        assertEquals(TableDataset.name, tree.data[0].data[0].className)
        assertTrue(tree.data[0].data[0].data.isEmpty())
        // An unexpected object type and an unknown name are both refused.
        assertThrows(ExceptionRepository) { DependenciesTree.BuildFromObject('Files', 'db:h2', rep) }
        assertThrows(ExceptionRepository) { DependenciesTree.BuildFromObject('RepositoryConnections', 'db:none', rep) }

        // The repository tree is expected to group datasets by the part of the name before ':' and
        // to give each leaf the id type@name.
        def datasets = rep.tree.find { it.id == 'RepositoryDatasets' }
        assertEquals(['sales'], datasets.data*.value)
        assertEquals(['RepositoryDatasets@sales:orders'], datasets.data[0].data*.id)
    }

    @Test
    void selectTables() {
        def rep = CreateRepository()
        def con = rep.repositoryFromType('RepositoryConnections').find('db:h2') as JDBCConnection
        // The objects are created over the raw JDBC connection: a plain table, a quoted mixed-case
        // table and a view in another schema.
        con.sqlConnection.createStatement().withCloseable { st ->
            st.execute('CREATE SCHEMA IF NOT EXISTS SALES')
            st.execute('CREATE TABLE IF NOT EXISTS SALES.ORDERS (ID INT)')
            st.execute('CREATE TABLE IF NOT EXISTS SALES."Order Lines" (ID INT)')
            st.execute('CREATE VIEW IF NOT EXISTS PUBLIC.REPORT AS SELECT ID FROM SALES.ORDERS')
        }
        def select = new SelectTables(rep)
        select.build(con, 'sales')
        // Schemas are expected in name order. SALES.ORDERS, which the repository already holds as
        // sales:orders, is not listed. The id joins the schema with the lower-cased table name,
        // while tableName keeps its case.
        assertEquals(['PUBLIC', 'SALES'], select.data*.id)
        assertEquals([['REPORT', 'VIEW']], select.data[0].data.collect { [it.tableName, it.typeObject] })
        assertEquals([['SALES:order lines', 'Order Lines', 'TABLE']], select.data[1].data.collect { [it.id, it.tableName, it.typeObject] })
        // Building the list is expected to leave the connection open.
        assertTrue(con.connected)
    }
}
