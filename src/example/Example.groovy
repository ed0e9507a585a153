/*
 * Example: sets the repository engine going on folders and data it makes in a temporary folder.
 * Run from target/example by `mvn -B -q compile exec:exec` (see README).
 */
import getl.jdbc.JDBCConnection
import getl.jdbc.TableDataset
import org.codehaus.groovy.control.CompilationUnit
import org.codehaus.groovy.control.Phases

import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

import ru.evdaren.portal.repository.dto.DependenciesTree
import ru.evdaren.portal.repository.dto.SelectTables
import ru.evdaren.portal.repository.engine.Repositories

// Package sources are read from a package folder next to the location this script was loaded from.
def sources = new File(getClass().protectionDomain.codeSource.location.path).parentFile.toPath().resolve('package').toFile()
def root = Files.createTempDirectory('portal_example').toFile()
// Every path named in the settings below is created before the engine starts. packages/demo is
// where the jar is written.
['libs/easyloader', 'packages/demo', 'archives', 'rep'].each { new File(root, it).mkdirs() }

// Settings of the engine
new File('application.properties').text = """getl.libraries.path=$root/libs
getl.packages.path=$root/packages
getl.archives.path=$root/archives
getl.logs.path=$root/log/{repository}
getl.logs.level=WARNING
"""
// Init is called only after the settings file is written to the working folder. The next line
// prints the paths it reports.
Repositories.Init()
println "Init: libraries ${Repositories.librariesPath}, packages ${Repositories.packagesPath}, system packages ${Repositories.systemPackages}"

// Repository with two environments
def rep = Repositories.CreateRepository('example', "$root/rep", 'example password', ['dev', 'prod'], 'dev', null, ['demo'], false)
println "Repository \"${rep.name}\" in ${rep.path}: environments ${rep.environments}, default ${rep.defaultEnv}"

// Package jar built from the shipped sources
def cu = new CompilationUnit()
cu.addSource(new File(sources, 'org/demo/Load.groovy'))
// Compiling up to class generation leaves the class bytes in cu.classes without writing class
// files to disk.
cu.compile(Phases.CLASS_GENERATION)
new JarOutputStream(new FileOutputStream(new File(root, 'packages/demo/demo.jar'))).withCloseable { jar ->
    def put = { String name, byte[] bytes -> jar.putNextEntry(new JarEntry(name)); jar.write(bytes); jar.closeEntry() }
    put('easyportal.conf', new File(sources, 'easyportal.conf').bytes)
    put('org/demo/Load.rus.md', new File(sources, 'org/demo/Load.rus.md').bytes)
    // Entry names follow the class name, so org.demo.Load becomes org/demo/Load.class.
    cu.classes.each { put(it.name.replace('.', '/') + '.class', it.bytes) }
}
// The package is imported by the name of its folder under packages.
def lib = Repositories.ImportPackage('demo')
println "Package \"${lib.name}\": ${lib.list*.fullClassName}"
// The variable is declared first so that the closure can call itself for child nodes.
def printTree
// Each node prints its params as name=defaultValue when it has any, and its trimmed description.
// Children are indented two more spaces.
printTree = { node, String indent -> println "$indent${node.name}${node.params != null ? ' ' + node.params.collect { "$it.name=$it.defaultValue" } : ''}${node.description ? ' - ' + node.description.trim() : ''}"; node.data.each { printTree(it, indent + '  ') } }
// The repository was created with demo in its package list, so its trees include that library.
Repositories.PackagesClasses('example').each { printTree(it, '  ') }

// H2 database with two tables, its connection and one dataset in the repository
def con = new JDBCConnection(connectURL: 'jdbc:h2:mem:example;DB_CLOSE_DELAY=-1', login: 'sa', password: '')
// H2 keeps the in-memory database after connections close because of DB_CLOSE_DELAY=-1. The
// statement is closed once the tables exist.
con.sqlConnection.createStatement().withCloseable {
    it.execute('CREATE SCHEMA SALES')
    it.execute('CREATE TABLE SALES.ORDERS (ID INT)')
    it.execute('CREATE TABLE SALES.CUSTOMERS (ID INT)')
}
// Registering makes the object known to the running Getl instance, and saveObject writes it to the
// repository folder. Both steps are needed.
rep.getl.repositoryObjects('RepositoryConnections').register('db:example', con)
rep.getl.repositoryStorageManager.saveObject('RepositoryConnections', con)
def orders = new TableDataset(schemaName: 'SALES', tableName: 'ORDERS')
// The dataset names its connection by its repository name. Repository.findDependencies matches
// objects whose exported settings hold such a name.
orders.params.connection = 'db:example'
rep.getl.repositoryObjects('RepositoryDatasets').register('sales:orders', orders)
rep.getl.repositoryStorageManager.saveObject('RepositoryDatasets', orders)

def deps = DependenciesTree.BuildFromObject('RepositoryConnections', 'db:example', rep)
println "Dependencies of ${deps.name}: " + deps.data.collect { "${it.name} ${it.data*.name}" }

def select = new SelectTables(rep)
// Tables are read through the H2 connection for the sales schema.
select.build(con, 'sales')
println "Tables not yet in the repository: " + select.data.collect { "${it.id} ${it.data*.tableName}" }
