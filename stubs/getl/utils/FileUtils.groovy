/*
 * Stand-in for GETL 4 (getl.utils.FileUtils), written from this project's callers: file and
 * directory checks, path conversion and expansion, creation and deletion of directories, class
 * loaders over jar directories, resources as files and shell-like splitting of a command line.
 */
package getl.utils

import getl.exception.ExceptionGETL

/**
 * File helpers
 */
class FileUtils {
    /** File (or directory when isDir) exists */
    static Boolean ExistsFile(String path, Boolean isDir = false) {
        def file = new File(path)
        return (isDir) ? file.isDirectory() : file.isFile()
    }

    /** Expand a leading ~ to the user home and {name} macros from system properties */
    static String TransformFilePath(String path) {
        if (path == null) return null
        if (path == '~' || path.startsWith('~/') || path.startsWith('~\\'))
            path = System.getProperty('user.home') + path.substring(1)
        return StringUtils.EvalMacroString(path, Config.SystemProps())
    }

    /** Backslashes to slashes */
    static String ConvertToUnixPath(String path) {
        return path?.replace('\\', '/')
    }

    /** Separators to the OS separator */
    static String ConvertToDefaultOSPath(String path) {
        return path?.replace('\\', '/')?.replace('/', File.separator)
    }

    /** Class loader over the directory and all its jar files */
    static URLClassLoader ClassLoaderFromPath(String path, ClassLoader parent) {
        def dir = new File(path)
        def urls = [dir.toURI().toURL()]
        dir.listFiles({ File f -> f.isFile() && f.name.toLowerCase().endsWith('.jar') } as FileFilter)
                ?.sort { it.name }?.each { urls.add(it.toURI().toURL()) }
        return new URLClassLoader(urls as URL[], parent)
    }

    /** Delete file */
    static Boolean DeleteFile(String path) {
        return new File(path).delete()
    }

    /** File name without its last extension */
    static String ExcludeFileExtension(String fileName) {
        if (fileName == null) return null
        def dot = fileName.lastIndexOf('.')
        if (dot == -1 || dot < Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'))) return fileName
        return fileName.substring(0, dot)
    }

    /** Resource as file (copied to a temporary file when it is inside a jar), null if not found */
    static File FileFromResources(String name) {
        def resName = name.startsWith('/') ? name.substring(1) : name
        def url = Thread.currentThread().contextClassLoader?.getResource(resName) ?: FileUtils.getResource('/' + resName)
        if (url == null) return null
        if (url.protocol == 'file') return new File(url.toURI())

        def file = File.createTempFile('getl_', '_' + new File(resName).name)
        file.deleteOnExit()
        url.withInputStream { input -> file.withOutputStream { out -> out << input } }
        return file
    }

    /** Create the directory if missing; true when it exists */
    static Boolean ValidPath(String path) {
        def dir = new File(path)
        if (!dir.exists()) dir.mkdirs()
        return dir.isDirectory()
    }

    /** Create the parent directory of the file if missing; true when it exists */
    static Boolean ValidFilePath(String fileName) {
        def parent = new File(fileName).absoluteFile.parentFile
        return (parent == null) || ValidPath(parent.path)
    }

    /** Delete directory with its content */
    static Boolean DeleteDir(String path) {
        return new File(path).deleteDir()
    }

    /** Delete the content of the folder and, when deleteRoot, the folder itself; throws on failure */
    static void DeleteFolder(String path, Boolean deleteRoot) {
        def dir = new File(path)
        if (!dir.exists()) return
        dir.listFiles()?.each { file ->
            if (file.isDirectory())
                DeleteFolder(file.path, true)
            else if (!file.delete())
                throw new ExceptionGETL("Can not delete file \"$file\"!")
        }
        if (deleteRoot && !dir.delete()) throw new ExceptionGETL("Can not delete directory \"$dir\"!")
    }

    /**
     * Split a command line into arguments: spaces separate, double quotes group and are removed,
     * inside quotes \" and \\ are unescaped
     */
    static List<String> ParseArguments(String value) {
        def res = new ArrayList<String>()
        if (value == null) return res
        StringBuilder arg = null
        def quoted = false
        for (int i = 0; i < value.length(); i++) {
            def c = value.charAt(i)
            if (quoted) {
                if (c == '\\' as char && i + 1 < value.length() && value.charAt(i + 1) in ['"' as char, '\\' as char])
                    arg.append(value.charAt(++i))
                else if (c == '"' as char)
                    quoted = false
                else
                    arg.append(c)
            }
            else if (Character.isWhitespace(c)) {
                if (arg != null) res.add(arg.toString())
                arg = null
            }
            else {
                if (arg == null) arg = new StringBuilder()
                if (c == '"' as char) quoted = true else arg.append(c)
            }
        }
        if (arg != null) res.add(arg.toString())
        return res
    }
}
