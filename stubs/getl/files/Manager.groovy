/*
 * Stand-in for GETL 4 (getl.files.Manager), written from this project's callers: the base of file
 * managers. It lists, checks and downloads the files under rootPath of a source that subclasses
 * give (a local folder or the entries of a jar); downloads go to a temporary local directory.
 */
package getl.files

import getl.lang.sub.GetlRepository

import java.util.regex.Pattern

abstract class Manager implements GetlRepository {
    /** Root path of the source */
    String rootPath
    /** Errors are written to the log */
    Boolean writeErrorsToLog = true

    private String localDir
    /** Local directory for downloaded files */
    String getLocalDirectory() {
        if (localDir == null) {
            def dir = File.createTempDir('getl_files_', '')
            dir.deleteOnExit()
            localDir = dir.absolutePath
        }
        return localDir
    }

    /** Logger of the manager */
    final Logger logger = new Logger(this)

    static class Logger {
        Logger(Manager owner) { this.owner = owner }
        private final Manager owner
        void severe(String message, Throwable error) {
            if (owner.dslCreator != null) owner.dslCreator.logError(message, error) else System.err.println("$message: $error")
        }
    }

    /** Open the source */
    void connect() { }

    /** Relative paths ('/'-separated) of all files of the source under rootPath */
    abstract protected List<String> allFiles()
    /** Relative paths of the directories directly under rootPath */
    abstract protected List<String> rootDirs()
    /** Content of the file */
    abstract protected InputStream openFile(String name)

    Boolean existsFile(String name) { (name in allFiles()) }

    /** Download file to the same name in the local directory */
    File download(String name) { download(name, localDirectory + '/' + name) }

    /** Download file to the local file */
    File download(String name, String localFile) {
        def file = new File(localFile)
        file.parentFile.mkdirs()
        openFile(name).withCloseable { file.bytes = it.bytes }
        return file
    }

    /** Files directly under rootPath that match the mask */
    List<Map> list(String mask) {
        def pattern = MaskPattern(mask)
        allFiles().findAll { !it.contains('/') && pattern.matcher(it).matches() }.collect { [filename: it, filepath: '', filetype: 'FILE'] as Map }
    }

    /** Directories under rootPath */
    DirList listDir() { new DirList(rootDirs().collect { [filename: it, filetype: 'DIR'] as Map }) }

    static class DirList {
        DirList(List<Map> dirs) { this.dirs = dirs }
        private final List<Map> dirs
        int size() { dirs.size() }
        Map item(int i) { dirs[i] }
    }

    /** List of files matching the mask, recursive when opts sets recursive */
    FileList buildListFiles(String mask, Closure opts = null) {
        def options = new Expando(recursive: false)
        opts?.call(options)
        def pattern = MaskPattern(mask)
        def rows = allFiles().findAll { options.recursive || !it.contains('/') }.collect { path ->
            def i = path.lastIndexOf('/')
            [filepath: (i == -1) ? '' : path.substring(0, i), filename: path.substring(i + 1)] as Map
        }.findAll { pattern.matcher(it.filename as String).matches() }
        return new FileList(rows)
    }

    /** Regular expression of a file mask with * and ? */
    static Pattern MaskPattern(String mask) {
        Pattern.compile(mask.collect { c -> (c == '*') ? '.*' : (c == '?') ? '.' : Pattern.quote(c) }.join(''))
    }

    /** Rows of a file list with a where filter */
    static class FileList {
        FileList(List<Map> rows) { this.rows = rows }
        private final List<Map> rows
        /** Read options: where holds "Position('text', field) = n" or "<> n" */
        final Map readOpts = [where: null]

        void eachRow(Closure cl) {
            rows.findAll { row -> matchWhere(row) }.each { row -> cl.call(row) }
        }

        private Boolean matchWhere(Map row) {
            def where = readOpts.where as String
            if (where == null) return true
            def m = where =~ /(?i)^\s*Position\('(.*)',\s*(\w+)\)\s*(=|<>)\s*(\d+)\s*$/
            if (!m.matches()) throw new IllegalArgumentException("Unsupported where \"$where\"!")
            def pos = (row.get(m.group(2)) as String).indexOf(m.group(1)) + 1
            return (m.group(3) == '=') == (pos == (m.group(4) as Integer))
        }
    }
}
