/*
 * Builds the shared test environment. Init clears the static Repositories state, makes a fresh
 * temporary root with the libs/easyloader, packages and archives folders, and writes
 * application.properties pointing at them. It then calls Repositories.Init, so every test depends
 * on the working directory and on Init running after the file is written. BuildPackage compiles
 * one script in memory and packs it with a package config and documentation files into a jar.
 */
package ru.evdaren.portal.repository

import org.codehaus.groovy.control.CompilationUnit
import org.codehaus.groovy.control.Phases

import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

import ru.evdaren.portal.repository.engine.Repositories

/**
 * Work folders, settings and a script package for the tests
 */
class TestSpace {
    /** Fresh folders and application.properties in the working directory, then Repositories.Init */
    static File Init(Map<String, String> props = [:]) {
        // Without these clears, repositories and packages from an earlier test would stay in the
        // static registries.
        Repositories.ClearRepositories()
        Repositories.ClearPackages()
        Repositories.systemPackages.clear()
        def root = Files.createTempDirectory('portal').toFile()
        ['libs/easyloader', 'packages', 'archives'].each { new File(root, it).mkdirs() }
        // props is added last so that a caller's keys override the defaults.
        WriteProperties(['getl.libraries.path': "$root/libs", 'getl.packages.path': "$root/packages",
                         'getl.archives.path': "$root/archives", 'getl.logs.path': "$root/log/{repository}",
                         'getl.logs.jdbc': "$root/log/{repository}/jdbc", 'getl.logs.files': "$root/log/{repository}/files"] + props)
        Repositories.Init()
        return root
    }

    static void WriteProperties(Map<String, String> props) {
        def p = new Properties()
        // The values are turned into String because GString values such as "$root/libs" are not
        // Strings, and Properties.store expects them.
        p.putAll(props.collectEntries { k, v -> [(k): v.toString()] })
        // The relative path puts the file in the current working directory, where Init is expected
        // to read it.
        new File('application.properties').withWriter('utf-8') { p.store(it, null) }
    }

    /** Package folder with a jar holding easyportal.conf, script org.demo.Load with its description and a guide */
    static File BuildPackage(File dir, String name) {
        dir.mkdirs()
        def cu = new CompilationUnit()
        cu.addSource('Load.groovy', '''package org.demo
import getl.lang.Getl
class Load extends Getl {
    public String table = 'sales'
    public Integer rows
    Object run() { println "Loaded ${rows ?: 0} rows to $table"; return null }
}''')
        // Compiling up to CLASS_GENERATION is enough to get class bytes in memory without writing
        // class files.
        cu.compile(Phases.CLASS_GENERATION)
        new JarOutputStream(new FileOutputStream(new File(dir, 'scripts.jar'))).withCloseable { jar ->
            def put = { String entry, byte[] bytes ->
                jar.putNextEntry(new JarEntry(entry))
                jar.write(bytes)
                jar.closeEntry()
            }
            // The config names the package and marks the org.demo classes for documentation.
            put('easyportal.conf', "name = '$name'\ndocumentation = ['org.demo.*']".getBytes('utf-8'))
            // Each class goes in under its package path, for example org/demo/Load.class.
            cu.classes.each { put(it.name.replace('.', '/') + '.class', it.bytes) }
            put('org/demo/Load.rus.md', 'Loads a table'.getBytes('utf-8'))
            put('org/demo/Guide.rus.md', 'How to load'.getBytes('utf-8'))
        }
        return dir
    }
}
