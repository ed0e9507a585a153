/*
 * Stand-in for GETL 4 (getl.files.ResourceManager), written from this project's callers: a file
 * manager over the entries of a jar file, read through the given class loader.
 */
package getl.files

import java.util.jar.JarFile

class ResourceManager extends Manager {
    private ClassLoader classLoader
    /** Jar file with resources */
    String resourcePath
    private List<String> entries

    void useClassLoader(ClassLoader loader) { classLoader = loader }
    void useResourcePath(String path) { resourcePath = path }

    /** Read the entry list of the jar */
    @Override
    void connect() {
        if (resourcePath == null || !new File(resourcePath).isFile()) throw new FileNotFoundException("Resource file \"$resourcePath\" not found!")
        new JarFile(resourcePath).withCloseable { jar -> entries = jar.entries().toList().findAll { !it.isDirectory() }*.name.sort() }
    }

    @Override
    protected List<String> allFiles() {
        if (entries == null) connect()
        return entries
    }

    @Override
    protected List<String> rootDirs() { allFiles().findAll { it.contains('/') }.collect { it.substring(0, it.indexOf('/')) }.unique() }

    @Override
    protected InputStream openFile(String name) {
        def res = classLoader?.getResourceAsStream(name)
        if (res == null) throw new FileNotFoundException("Resource \"$name\" not found!")
        return res
    }
}
