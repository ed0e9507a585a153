/*
 * Drives the package registry of Repositories through a full life cycle on packages built by
 * TestSpace. A package is imported from a folder, refreshed, shown as class trees, switched to
 * another folder, unregistered, registered again and cleared. The second test looks up scripts and
 * documents by class name and by parameter type, reads the packages a repository lists, and reads
 * component versions.
 */
package ru.evdaren.portal.repository

import org.junit.jupiter.api.Test

import ru.evdaren.portal.repository.engine.Repositories
import ru.evdaren.portal.repository.exceptions.ExceptionRepository

import static org.junit.jupiter.api.Assertions.*

class PackagesTest {
    @Test
    void packageLifeCycle() {
        def root = TestSpace.Init()
        TestSpace.BuildPackage(new File(root, 'packages/demo_v1'), 'Demo')
        // The library name is expected to be lower case and to differ from its folder name
        // demo_v1.
        def lib = Repositories.ImportPackage('demo_v1')
        assertEquals('demo', lib.name)
        assertEquals(['org.demo.Load'], lib.list*.fullClassName)
        // Load is listed both as a script and as a document, while Guide is a document only.
        assertEquals(['org.demo.Guide', 'org.demo.Load'], lib.documentations*.fullClassName.sort())
        lib.refresh()
        assertEquals(2, lib.documentations.size())
        // Refreshing does not duplicate documents. A second import of the same folder is refused.
        assertThrows(ExceptionRepository) { Repositories.ImportPackage('demo_v1') }

        def trees = Repositories.PackagesClasses()
        assertEquals(['demo'], trees*.name)
        // The path is library, then org, then org.demo, because ScriptTree makes one package node
        // per dotted segment.
        def demoPackage = trees[0].data[0].data[0]
        assertEquals('org.demo', demoPackage.packageName)
        assertEquals(['org.demo.Load'], demoPackage.data*.name)
        assertEquals(['table', 'rows'], demoPackage.data[0].params*.name)
        assertEquals('sales', demoPackage.data[0].params[0].defaultValue)
        assertEquals('Loads a table', demoPackage.data[0].description)
        def extended = Repositories.PackagesClasses(null, true)[0].data[0].data[0]
        // With documents included, Load appears twice: once as a script leaf and once as a
        // document leaf.
        assertEquals(['org.demo.Load', 'org.demo.Guide', 'org.demo.Load'], extended.data*.name)

        TestSpace.BuildPackage(new File(root, 'packages/demo_v2'), 'Demo')
        assertThrows(ExceptionRepository) { Repositories.SwitchPackagePath('easyloader', 'demo_v2') }
        // With true, switching is expected to delete the old folder. The asserts also show that
        // FindPackage ignores case.
        def switched = Repositories.SwitchPackagePath('demo', 'demo_v2', true)
        assertSame(switched, Repositories.FindPackage('DEMO'))
        assertFalse(new File(root, 'packages/demo_v1').exists())
        // A relative path starting with ./ is refused, and the folder stays in place.
        assertThrows(ExceptionRepository) { Repositories.SwitchPackagePath('demo', './demo_v2', true) }
        assertTrue(new File(root, 'packages/demo_v2').exists())

        assertThrows(ExceptionRepository) { Repositories.UnregisterPackage('easyloader') }
        Repositories.UnregisterPackage('demo')
        assertNull(Repositories.FindPackage('demo'))
        TestSpace.BuildPackage(new File(root, 'packages/other'), 'Other')
        // Registering the name demo over a folder whose package is Other is refused. A second
        // registration of the same name is refused too.
        assertThrows(ExceptionRepository) { Repositories.RegisterPackage('demo', 'other') }
        assertEquals('demo', Repositories.RegisterPackage('Demo', 'demo_v2').name)
        assertThrows(ExceptionRepository) { Repositories.RegisterPackage('demo', 'demo_v2') }
        Repositories.ClearPackages()
        assertTrue(Repositories.packages.isEmpty())
    }

    @Test
    void lookUps() {
        def root = TestSpace.Init()
        TestSpace.BuildPackage(new File(root, 'packages/demo'), 'Demo')
        Repositories.ImportPackage('demo')
        ['none', 'uses'].each { new File(root, it).mkdirs() }
        // A repository created without a package list is expected to show no class trees. One
        // listing Demo shows the demo library.
        Repositories.CreateRepository('none', "$root/none", 'secret', ['dev'], 'dev', false)
        Repositories.CreateRepository('uses', "$root/uses", 'secret', ['dev'], 'dev', null, ['Demo'], false)
        assertEquals([], Repositories.PackagesClasses('none'))
        assertEquals(['demo'], Repositories.PackagesClasses('uses')*.name)

        // FindScriptByClass finds scripts only. With true, a miss throws instead of returning
        // null.
        assertEquals('org.demo.Load', Repositories.FindScriptByClass('org.demo.Load').fullClassName)
        assertNull(Repositories.FindScriptByClass('org.demo.Guide'))
        assertThrows(ExceptionRepository) { Repositories.FindScriptByClass('org.demo.None', true) }
        assertEquals('How to load', Repositories.FindDocumentationByClass('org.demo.Guide').description)
        // Only String parameters are collected, so rows is left out.
        assertEquals(['org.demo.Load': ['table']], Repositories.ScriptsByParamType(String))
        assertEquals('demo', Repositories.FindPackageByClass('org.demo.Load').name)
        assertThrows(ExceptionRepository) { Repositories.FindPackageByClass('org.demo.Guide') }
        // The description lookup covers scripts and documents alike. It gives null for an unknown
        // class.
        assertEquals('Loads a table', Repositories.ScriptPackageDescription('org.demo.Load'))
        assertEquals('How to load', Repositories.ScriptPackageDescription('org.demo.Guide'))
        assertNull(Repositories.ScriptPackageDescription('org.demo.None'))

        // The compact system property is expected back with dashes between year, month and day.
        System.setProperty('EASYPORTAL_DATE', '20261224')
        def versions = Repositories.ComponentVersions()
        assertEquals('2026-12-24', versions.portal_date)
        assertNotNull(versions.getl_version)
        assertNotNull(versions.easyloader_version)
    }
}
