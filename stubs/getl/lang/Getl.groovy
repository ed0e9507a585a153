/*
 * Stand-in for GETL 4 (getl.lang.Getl), written from this project's callers: the base of scripts
 * and the entry point to logging, file managers, temporary CSV datasets and the repository of named
 * objects. Each instance logs to the console and, when logging.logFileName is set, to that file
 * ({date} in the name becomes the current date).
 */
package getl.lang

import getl.csv.CSVDataset
import getl.data.Dataset
import getl.files.FileManager
import getl.files.ResourceManager
import getl.lang.sub.RepositoryObjects
import getl.lang.sub.RepositoryStorageManager

import java.text.SimpleDateFormat
import java.util.logging.Level

class Getl {
    Getl() { }

    /** Script body: script classes override it */
    Object run() { return null }

    /** Logging settings */
    static class LogFormatter {
        String messageFormat = '{datetime} {level}: {message}'
        String dateTimeFormat = 'yyyy-MM-dd HH:mm:ss'
    }
    static class LogManager {
        final LogFormatter formatter = new LogFormatter()
    }
    static class Logging {
        final LogManager manager = new LogManager()
        Level logConsoleLevel = Level.INFO
        Level logFileLevel = Level.INFO
        String logFileName
    }
    /** Other options */
    static class Options {
        String jdbcConnectionLoggingPath
        String fileManagerLoggingPath
    }

    private final Logging logging = new Logging()
    Logging getLogging() { logging }

    private final Options options = new Options()
    Options getOptions() { options }

    private static final Object logLock = new Object()

    /** Write message to console and log file */
    void logWrite(Level level, String message, Throwable error = null) {
        def formatter = logging.manager.formatter
        def text = formatter.messageFormat.replace('{datetime}', new SimpleDateFormat(formatter.dateTimeFormat).format(new Date()))
                .replace('{level}', level.name).replace('{message}', message ?: '')
        if (error != null) text += ': ' + error.toString()
        synchronized (logLock) {
            if (level.intValue() >= logging.logConsoleLevel.intValue())
                ((level.intValue() >= Level.WARNING.intValue()) ? System.err : System.out).println(text)
            if (logging.logFileName != null && level.intValue() >= logging.logFileLevel.intValue()) {
                def file = new File(logging.logFileName.replace('{date}', new SimpleDateFormat('yyyy-MM-dd').format(new Date())))
                file.parentFile?.mkdirs()
                file.append(text + '\n', 'utf-8')
            }
        }
    }

    void logFinest(String message) { logWrite(Level.FINEST, message) }
    void logFine(String message) { logWrite(Level.FINE, message) }
    void logInfo(String message) { logWrite(Level.INFO, message) }
    void logWarn(String message) { logWrite(Level.WARNING, message) }
    void logError(String message, Throwable error = null) { logWrite(Level.SEVERE, message, error) }

    /** Run script with given parameters */
    Object callScript(Getl script, Map<String, Object> vars = null) {
        vars?.each { k, v -> script.setProperty(k as String, v) }
        return script.run()
    }

    /** Work with local files */
    FileManager files(@DelegatesTo(value = FileManager, strategy = Closure.DELEGATE_FIRST) Closure cl) {
        def man = new FileManager()
        man.dslCreator = this
        runWithDelegate(man, cl)
        return man
    }

    /** Work with resource files of a jar */
    ResourceManager resourceFiles(@DelegatesTo(value = ResourceManager, strategy = Closure.DELEGATE_FIRST) Closure cl) {
        def man = new ResourceManager()
        man.dslCreator = this
        runWithDelegate(man, cl)
        return man
    }

    /** Temporary CSV dataset */
    CSVDataset csvTemp(@DelegatesTo(value = CSVDataset, strategy = Closure.DELEGATE_FIRST) Closure cl) {
        def ds = new CSVDataset()
        ds.dslCreator = this
        def file = File.createTempFile('getl_', '.csv')
        file.deleteOnExit()
        ds.fileName = file.absolutePath
        runWithDelegate(ds, cl)
        return ds
    }

    private static void runWithDelegate(Object obj, Closure cl) {
        if (cl == null) return
        cl.delegate = obj
        cl.resolveStrategy = Closure.DELEGATE_FIRST
        cl.call(obj)
    }

    /** Repository objects by type */
    private final Map<String, RepositoryObjects> repositoryTypes = new LinkedHashMap<String, RepositoryObjects>()

    /** Registered objects of the type */
    RepositoryObjects repositoryObjects(String type) {
        synchronized (repositoryTypes) {
            def res = repositoryTypes.get(type)
            if (res == null) {
                res = new RepositoryObjects(type)
                repositoryTypes.put(type, res)
            }
            return res
        }
    }

    /** Find dataset by name, null if absent */
    Dataset findDataset(String name) {
        repositoryObjects(RepositoryObjects.DATASETS).find(name) as Dataset
    }

    private final RepositoryStorageManager storageManager = new RepositoryStorageManager(this)
    /** Repository storage manager */
    RepositoryStorageManager getRepositoryStorageManager() { storageManager }
    /** Work with repository storage manager */
    RepositoryStorageManager repositoryStorageManager(@DelegatesTo(value = RepositoryStorageManager, strategy = Closure.DELEGATE_FIRST) Closure cl) {
        runWithDelegate(storageManager, cl)
        return storageManager
    }
}
