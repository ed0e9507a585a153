/*
 * Tests the static Repositories registry: reading application.properties in Init, refusing bad
 * settings, the life cycle of repositories, and the password rules. Each test starts with
 * TestSpace.Init, which clears the registries and rewrites application.properties in the working
 * directory. Tests that change settings then call ClearPackages and Init again, because Init reads
 * the file only when it is called. Repositories are held in static state, so each test expects
 * only the repositories it registers itself.
 */
package ru.evdaren.portal.repository

import getl.jdbc.JDBCConnection
import org.junit.jupiter.api.Test

import ru.evdaren.portal.repository.engine.Repositories
import ru.evdaren.portal.repository.exceptions.ExceptionRepository

import static org.junit.jupiter.api.Assertions.*

class RepositoriesTest {
    @Test
    void initReadsSettingsAndCleansLogs() {
        def root = TestSpace.Init()
        def logs = new File(root, 'log/_system')
        logs.mkdirs()
        def oldLog = new File(logs, 'old.log')
        oldLog.text = 'old'
        // 20 * 86400000 ms puts the file 20 days in the past, so Init is expected to delete it
        // while it keeps the new.log just written.
        oldLog.lastModified = System.currentTimeMillis() - 20 * 86400000L
        def newLog = new File(logs, 'new.log')
        newLog.text = 'new'

        // The logs are placed in log/_system, the folder this test expects the {repository} mask
        // to give for Init's own logs.
        TestSpace.WriteProperties(['getl.libraries.path': "$root/libs", 'getl.packages.path': "$root/packages",
                                   'getl.archives.path': "$root/archives/created", 'getl.logs.path': "$root/log/{repository}",
                                   'getl.archives.store.days': '7', 'getl.repository.loadThreads': '2'])
        // The package list is cleared first so that Init builds it again from the settings just
        // written.
        Repositories.ClearPackages()
        Repositories.Init()
        assertFalse(oldLog.exists())
        assertTrue(newLog.exists())
        assertEquals(7, Repositories.archiveStoreDays)
        assertEquals(2, Repositories.repositoryLoadThreads)
        // Only archives existed before, so Init is expected to create the missing archives/created
        // folder.
        assertTrue(new File(root, 'archives/created').isDirectory())
        assertEquals(new File(root, 'packages').canonicalPath, Repositories.packagesPath)
        // libs/easyloader is created by TestSpace.Init and is expected to show up both as a
        // package and as a system package.
        assertNotNull(Repositories.FindPackage('easyloader'))
        assertTrue('easyloader' in Repositories.systemPackages)
    }

    @Test
    void initRefusesBadSettings() {
        def root = TestSpace.Init()
        def base = ['getl.libraries.path': "$root/libs", 'getl.packages.path': "$root/packages", 'getl.archives.path': "$root/archives"]
        // Each bad map overrides one key of base, because the right-hand map wins in Groovy's map
        // +. The four cases are a zero thread count, a non-numeric copy count, a missing packages
        // folder and an unknown java program.
        [['getl.repository.loadThreads': '0'], ['getl.archives.store.copies': '5x'],
         ['getl.packages.path': "$root/none"], ['getl.java.program': 'none']].each { bad ->
            TestSpace.WriteProperties(base + bad)
            Repositories.ClearPackages()
            // bad.toString() is the assertion message, so a failure names the case that was
            // accepted.
            assertThrows(ExceptionRepository, { Repositories.Init() }, bad.toString())
        }
    }

    @Test
    void repositoryLifeCycle() {
        def root = TestSpace.Init()
        def dir = new File(root, 'rep')
        dir.mkdirs()
        def rep = Repositories.CreateRepository('demo', dir.path, 'secret', ['dev', 'prod'], 'dev', ['HOME'], ['Scripts'], false)
        assertSame(rep, Repositories.FindRepository('demo'))
        // The needed library 'Scripts' is expected to be kept in lower case.
        assertEquals(['scripts'], rep.listNeedLibraries)
        // The storage password is the processed form of the given password, not the raw text.
        assertEquals(Repositories.ProcessPassword('secret'), rep.getl.repositoryStorageManager.storagePassword)

        // a connection with a password saved for the prod environment
        def con = new JDBCConnection(connectURL: 'jdbc:h2:mem:x', login: 'sa', password: 'pwd')
        // Saving for the prod environment writes the connection to a file for that environment;
        // that file must not hold the plain password.
        rep.getl.repositoryObjects('RepositoryConnections').register('db:main', con)
        rep.getl.repositoryStorageManager.saveObject('RepositoryConnections', con, 'prod')
        assertFalse(rep.getl.repositoryStorageManager.objectFile('RepositoryConnections', 'db:main', 'prod').text.contains('pwd'))

        // The name demo is already taken by another folder. The next cases use a folder already
        // taken by demo, and all must be refused while demo is registered.
        assertThrows(ExceptionRepository) { Repositories.CreateRepository('demo', new File(root, 'packages').path, 'secret', ['dev'], 'dev', false) }
        assertThrows(ExceptionRepository) { Repositories.CreateRepository('other', dir.path, 'secret', ['dev'], 'dev', false) }
        assertThrows(ExceptionRepository) { Repositories.RegisterRepository('other', dir.path, null) }
        assertThrows(ExceptionRepository) { Repositories.CheckRepository(dir.path) }

        // update with a new password: saved secrets are encrypted with it
        Repositories.CreateRepository('demo', dir.path, 'another secret', ['dev', 'prod'], 'dev', null, ['Scripts'], true)
        // UnregisterRepository returns the instance it removed.
        assertSame(rep, Repositories.UnregisterRepository('demo'))
        assertNull(Repositories.FindRepository('demo'))

        // CheckRepository reads the folder without registering it (reps stays empty) and keeps the
        // given properties. The prod-only connection is not loaded, because the default
        // environment is dev.
        def checked = Repositories.CheckRepository(dir.path, [home: '/tmp'])
        assertEquals('dev', checked.defaultEnv)
        assertEquals([home: '/tmp'], checked.repositoryProperties())
        assertTrue(Repositories.reps.isEmpty())
        assertNull(checked.repositoryFromType('RepositoryConnections').find('db:main'))

        // Under prod the saved connection is loaded, and its password is decrypted with the
        // password set by the update above.
        def reg = Repositories.RegisterRepository('demo2', dir.path, 'prod')
        assertEquals('prod', reg.defaultEnv)
        assertEquals('pwd', (reg.repositoryFromType('RepositoryConnections').find('db:main') as JDBCConnection).password)
        assertEquals([:], reg.repositoryProperties())

        // Switching to dev drops the prod-only connection. An unknown environment or repository
        // name is refused.
        Repositories.ChangeDefaultEnvRepository('demo2', 'dev')
        assertEquals('dev', reg.defaultEnv)
        assertNull(reg.repositoryFromType('RepositoryConnections').find('db:main'))
        assertThrows(ExceptionRepository) { Repositories.ChangeDefaultEnvRepository('demo2', 'test') }
        assertThrows(ExceptionRepository) { Repositories.ChangeDefaultEnvRepository('none', 'dev') }

        // Renaming keeps the same instance under the new name.
        Repositories.RenameRepository('demo2', 'demo3')
        assertSame(reg, Repositories.FindRepository('demo3'))
        assertNull(Repositories.FindRepository('demo2'))
        new File(root, 'rep2').mkdirs()
        def other = Repositories.CreateRepository('other', "$root/rep2", 'secret', ['dev'], 'dev', false)
        // Renaming onto a taken name fails and leaves both repositories where they were.
        assertThrows(ExceptionRepository) { Repositories.RenameRepository('demo3', 'other') }
        assertEquals([reg, other], ['demo3', 'other'].collect { Repositories.FindRepository(it) })
        Repositories.ClearRepositories()
        assertTrue(Repositories.reps.isEmpty())
        // The archives folder holds no repository, so registering it is refused.
        assertThrows(ExceptionRepository) { Repositories.RegisterRepository('empty', new File(root, 'archives').path, null) }
    }

    @Test
    void passwordRules() {
        def root = TestSpace.Init()
        def dir = new File(root, 'rep')
        dir.mkdirs()
        // A 33-character password is refused.
        assertThrows(ExceptionRepository) { Repositories.CreateRepository('a', dir.path, 'x' * 33, ['dev'], 'dev', false) }
        assertThrows(NullPointerException) { Repositories.CreateRepository('a', dir.path, '', ['dev'], 'dev', false) }
        // An environment name with a leading space is refused, and so is a default environment
        // that is not in the list.
        assertThrows(ExceptionRepository) { Repositories.CreateRepository('a', dir.path, 'secret', ['dev', ' prod'], 'dev', false) }
        assertThrows(ExceptionRepository) { Repositories.CreateRepository('a', dir.path, 'secret', ['dev'], 'prod', false) }
        // The 6-character 'secret' is processed to 16 characters, while a 20-character password
        // comes back unchanged.
        assertEquals(16, Repositories.ProcessPassword('secret').length())
        assertEquals('x' * 20, Repositories.ProcessPassword('x' * 20))

        // The encrypted form is wrapped in '#' characters. Encrypting it again returns it
        // unchanged, and decrypting plain text returns that text as is.
        def encrypted = Repositories.EncryptRepositoryPassword('0123456789abcdef')
        assertTrue(encrypted.matches('#.+#'))
        assertEquals(encrypted, Repositories.EncryptRepositoryPassword(encrypted))
        assertEquals('0123456789abcdef', Repositories.DecryptRepositoryPassword(encrypted))
        assertEquals('plain', Repositories.DecryptRepositoryPassword('plain'))
        // Short and blank values are refused when encrypting, and a blank value is refused when
        // decrypting.
        assertThrows(ExceptionRepository) { Repositories.EncryptRepositoryPassword('short') }
        assertThrows(ExceptionRepository) { Repositories.EncryptRepositoryPassword('  ') }
        assertThrows(ExceptionRepository) { Repositories.DecryptRepositoryPassword(' ') }
    }
}
