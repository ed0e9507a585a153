/*
 * Stand-in for GETL 4 (getl.files.FileManager), written from this project's callers: a file manager
 * over a local folder (rootPath).
 */
package getl.files

class FileManager extends Manager {
    private File getRoot() { new File(rootPath) }

    @Override
    protected List<String> allFiles() {
        def res = []
        if (root.isDirectory()) root.eachFileRecurse(groovy.io.FileType.FILES) { res << root.toPath().relativize(it.toPath()).toString().replace('\\', '/') }
        return res.sort()
    }

    @Override
    protected List<String> rootDirs() { root.listFiles()?.findAll { it.isDirectory() }*.name?.sort() ?: [] }

    @Override
    protected InputStream openFile(String name) { new File(root, name).newInputStream() }
}
