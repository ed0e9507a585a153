/*
 * Keeps the process-wide registry of code repositories and script packages, plus the settings they
 * share, all in static fields. Init must run first: it sets defaults, overrides them from
 * application.properties, checks the directories, configures the shared Getl logging, cleans old
 * logs and registers the easyloader system package. Repositories are stored in reps by name.
 * Packages are stored in packages by lowercase name, and system package names are also listed in
 * systemPackages. The create, register and import methods resolve a path, reject a name or
 * directory already in use, and then add the entry. The lookup methods scan the loaded packages to
 * find scripts, documentation, parameter types and class trees, and two helpers wrap and unwrap
 * encrypted repository passwords.
 */
package ru.evdaren.portal.repository.engine

import getl.deploy.Version
import getl.lang.Getl
import getl.lang.sub.RepositoryObjects
import getl.utils.Config
import getl.utils.DateUtils
import getl.utils.FileUtils
import getl.utils.Logs
import getl.utils.StringUtils
import groovy.transform.Synchronized

import java.util.logging.Level

import ru.evdaren.portal.repository.dto.ScriptTree
import ru.evdaren.portal.repository.exceptions.ExceptionRepository
import ru.evdaren.utilites.CleanLogs

/**
 * Class for working with code objects
 */
class Repositories {
    // Logging manager parameters
    static public String logPath
    static public Level logLevel
    /**
     * Like logPath, the JDBC and file log paths are templates under log/{repository}. Init expands
     * {repository} to _system, together with the system properties, for the shared Getl instance.
     */
    static public String jdbcLogPath
    static public String filesLogPath
    /**
     * Passed to the CleanLogs run in Init as storage_days. It defaults to 10 and can be overridden
     * by getl.logs.storage_days.
     */
    static public Integer logStorageDays
    // Threads for load repositories
    static public Integer repositoryLoadThreads
    // Directory of system libraries
    static public String librariesPath
    // Directory of user packages
    static public String packagesPath
    // Path for archive repositories
    static public String archivePath
    // Storage days for archive repository
    static public Integer archiveStoreDays
    // Number of copies for archive repository
    static public Integer archiveStoreCopies
    // Path for java application
    static public String javaHome
    // Name of java program for execute process
    static public String javaProgram
    // Configuration of java workflow
    static public String javaConfig
    // Default language
    static public String language = 'rus'

    // Class for working with repository methods
    static protected final Getl getl = new Getl()
    // Loaded repositories
    static public final Map<String, Repository> reps = Collections.synchronizedMap(new HashMap<String, Repository>())

    // List of system libraries
    static public final List<String> systemLibraries = ['groovy', 'getl', 'logs', 'jdbc', 'mods']
    // Global properties for all repositories
    static public final Map<String, String> globalProperties = Collections.synchronizedMap(new HashMap<String, String>())

    // Loaded script packages
    static public final Map<String, Library> packages = Collections.synchronizedMap(new HashMap<String, Library>())
    // System packages
    static public final List<String> systemPackages = Collections.synchronizedList(new ArrayList<String>())

    // Initializing class parameters
    static void Init() {
        // Every default is set before the properties file is read, so each property only overrides
        // a value that already exists. The default directories sit beneath the canonical working
        // directory, so log, libs, packages and archives resolve relative to where the process
        // started.
        Logs.Init()
        logStorageDays = 10
        logPath = FileUtils.ConvertToUnixPath(new File('.').canonicalPath) + '/log/{repository}'
        jdbcLogPath = FileUtils.ConvertToUnixPath(new File('.').canonicalPath) + '/log/{repository}/jdbc'
        filesLogPath = FileUtils.ConvertToUnixPath(new File('.').canonicalPath) + '/log/{repository}/files'
        logLevel = Level.INFO

        repositoryLoadThreads = 8

        librariesPath = FileUtils.ConvertToUnixPath(new File('.').canonicalPath) + '/libs'
        packagesPath = FileUtils.ConvertToUnixPath(new File('.').canonicalPath) + '/packages'

        archivePath = FileUtils.ConvertToUnixPath(new File('.').canonicalPath) + '/archives'
        archiveStoreDays = 30
        archiveStoreCopies = 5

        javaHome = System.getProperty('java.home')
        // On Windows the .exe suffix is added so that the existence check under $javaHome/bin
        // finds the binary.
        javaProgram = 'java' + (Config.isWindows()?'.exe':'')

        def propFile = new File('application.properties')
        // A properties file in the working directory takes precedence over the one bundled in
        // resources. The safe navigation on the next line covers the case where neither is found.
        if (!propFile.exists()) propFile = FileUtils.FileFromResources('/application.properties')
        if (propFile?.exists()) {
            def props = new Properties()
            // The file is read as UTF-8, and the reader is closed in finally even when load
            // throws.
            def reader = propFile.newReader('utf-8')
            try {
                props.load(reader)
            }
            finally {
                reader?.close()
            }
            if (props.containsKey('getl.logs.storage_days'))
                // toInteger throws on a non-numeric value, which aborts Init.
                logStorageDays = props.getProperty('getl.logs.storage_days').toInteger()
            if (props.containsKey('getl.logs.path')) logPath = props.getProperty('getl.logs.path')
            if (props.containsKey('getl.logs.level')) logLevel = Logs.StrToLevel(props.getProperty('getl.logs.level'))
            if (props.containsKey('getl.logs.jdbc')) jdbcLogPath = props.getProperty('getl.logs.jdbc')
            if (props.containsKey('getl.logs.files')) filesLogPath = props.getProperty('getl.logs.files')
            if (props.containsKey('getl.repository.loadThreads')) {
                repositoryLoadThreads = props.getProperty('getl.repository.loadThreads').toInteger()
                // Zero or a negative thread count is rejected, so a configured value must be 1 or
                // more.
                if (repositoryLoadThreads < 1) throw new ExceptionRepository('Repository load threads must great 0!')
            }
            if (props.containsKey('getl.libraries.path')) {
                librariesPath = props.getProperty('getl.libraries.path')
                // A configured libraries or packages directory must already exist; it is not
                // created here. It is then stored as a canonical Unix-style path, the form that
                // later path comparisons with library file paths depend on.
                def filePath = new File(FileUtils.TransformFilePath(librariesPath))
                if (!filePath.exists()) throw new ExceptionRepository("Libraries path \"$librariesPath\" not found!")
                librariesPath = FileUtils.ConvertToUnixPath(filePath.canonicalPath)
                getl.logInfo("Used libraries path \"$librariesPath\"")
            }
            if (props.containsKey('getl.packages.path')) {
                packagesPath = props.getProperty('getl.packages.path')
                def filePath = new File(FileUtils.TransformFilePath(packagesPath))
                if (!filePath.exists()) throw new ExceptionRepository("Packages path \"$packagesPath\" not found!")
                packagesPath = FileUtils.ConvertToUnixPath(filePath.canonicalPath)
                getl.logInfo("Used packages path \"$packagesPath\"")
            }
            if (props.containsKey('getl.archives.path')) {
                archivePath = props.getProperty('getl.archives.path')
                def filePath = new File(FileUtils.TransformFilePath(archivePath))
                // Unlike the libraries and packages paths, a missing archive directory is created.
                // Init fails only if mkdirs could not create it.
                if (!filePath.exists()) {
                    filePath.mkdirs()
                    if (!filePath.exists()) throw new ExceptionRepository("Archive repositories path \"$archivePath\" not found!")
                }
                archivePath = FileUtils.ConvertToUnixPath(filePath.canonicalPath)
                getl.logInfo("Used archive repositories path \"$archivePath\"")
            }
            if (props.containsKey('getl.archives.store.days')) {
                def count = props.getProperty('getl.archives.store.days')
                // Groovy's isInteger check runs before Integer.valueOf. For example, "7" is
                // accepted, while "7d" raises the repository exception instead of a
                // NumberFormatException.
                if (!count.integer) throw new ExceptionRepository("Invalid value \"$count\" for \"getl.archives.store.days\" property configuration!")
                archiveStoreDays = Integer.valueOf(count)
                getl.logInfo("Archived copies of repositories are stored for no more than $archiveStoreDays days")
            }
            if (props.containsKey('getl.archives.store.copies')) {
                def count = props.getProperty('getl.archives.store.copies')
                if (!count.integer) throw new ExceptionRepository("Invalid value \"$count\" for \"getl.archives.store.copies\" property configuration!")
                archiveStoreCopies = Integer.valueOf(count)
                getl.logInfo("Archived copies of repositories are stored for no more than $archiveStoreCopies copies")
            }
            if (props.containsKey('getl.java.home'))
                javaHome = new File(FileUtils.TransformFilePath(props.getProperty('getl.java.home'))).canonicalPath
            // These Java checks run only when a properties file was found. In that case javaHome,
            // whether it comes from java.home or from getl.java.home, must contain a bin directory
            // holding javaProgram.
            if (!FileUtils.ExistsFile("$javaHome/bin", true)) throw new ExceptionRepository("Directory \"bin\" not found for Java home path \"$javaHome\"!")
            if (props.containsKey('getl.java.program'))
                javaProgram = FileUtils.TransformFilePath(props.getProperty('getl.java.program'))
            if (!FileUtils.ExistsFile("$javaHome/bin/$javaProgram"))
                throw new ExceptionRepository("Program \"$javaProgram\" not found for Java home path " +
                        "\"${FileUtils.ConvertToDefaultOSPath("$javaHome/bin")}\"!")
            if (props.containsKey('getl.java.config')) {
                javaConfig = props.getProperty('getl.java.config')
                getl.logInfo("For java workflow using configuration parameters: $javaConfig")
            }
        }

        // These checks run whether or not a properties file exists. The default libs and packages
        // folders under the working directory must therefore be present unless they are configured
        // elsewhere.
        FileUtils.ValidPath(librariesPath)
        if (!FileUtils.ExistsFile(librariesPath, true))
            throw new ExceptionRepository("Libraries directory \"$librariesPath\" not found!")

        FileUtils.ValidPath(packagesPath)
        if (!FileUtils.ExistsFile(packagesPath, true))
            throw new ExceptionRepository("Packages directory \"$packagesPath\" not found!")

        FileUtils.ValidPath(archivePath)
        if (!FileUtils.ExistsFile(archivePath, true))
            throw new ExceptionRepository("Archives directory \"$archivePath\" not found!")

        // Configures the shared Getl instance that the static methods use for their own logging.
        // It sets the message and timestamp formats, and the file level when one is set.
        getl.tap {
            logging.manager.formatter.messageFormat = '{datetime} GETL {level}: {message}'
            logging.manager.formatter.dateTimeFormat = 'yyyy-MM-dd HH:mm:ss.SSS'

            if (logLevel != null) logging.logFileLevel = logLevel
            // With the default template, logging goes to <cwd>/log/_system/{date}.log. The {date}
            // part is appended after macro evaluation, so it is left in the file name for the
            // logger to handle.
            if (logPath != null) logging.logFileName = new File(StringUtils.EvalMacroString(logPath,
                    Config.SystemProps() + [repository: '_system']) + '/{date}.log').absolutePath
            if (jdbcLogPath != null) options.jdbcConnectionLoggingPath = new File(StringUtils.EvalMacroString(jdbcLogPath,
                    Config.SystemProps() + [repository: '_system'])).absolutePath
            if (filesLogPath != null) options.fileManagerLoggingPath = new File(StringUtils.EvalMacroString(filesLogPath,
                    Config.SystemProps() + [repository: '_system'])).absolutePath

            // Runs CleanLogs with logStorageDays over the process, JDBC and file log directories.
            // Any exception is swallowed, so a failed cleanup never stops Init.
            try {
                callScript(new CleanLogs(storage_days: logStorageDays, remove_empty_dirs: false,
                        workflow_as_subdir: false,
                        log_process_path: (new File(logging.logFileName)).parent,
                        log_jdbc_path: options.jdbcConnectionLoggingPath,
                        log_files_path: options.fileManagerLoggingPath
                ))
            } catch (Exception ignored) {

            }
        }

        // Registers easyloader from librariesPath/easyloader as a system package, so Init fails if
        // that directory is missing. Because the name goes into systemPackages, UnregisterPackage
        // refuses to remove it unless allowSystems is set, and PackagesClasses shows it for every
        // repository.
        RegisterPackage('easyloader', 'easyloader', true)
    }

    /**
     * Find repository by name
     * @param name repository name
     * @param checkExists check for exists
     * @return is found
     */
    @Synchronized('lockObject')
    static Repository FindRepository(String name, Boolean checkExists = false) {
        // Returns null for an unknown name unless checkExists is set. Other lockObject methods
        // call this while already holding the lock, which works because Java monitors are
        // reentrant.
        if (name == null || name.length() == 0) throw new NullPointerException('Not set repository name!')

        def res = reps.get(name)
        if (checkExists && res == null) throw new ExceptionRepository("Repository named \"$name\" not found!")
        return res
    }

    /**
     * Processing password from repository
     * @param password
     * @return new password
     */
    static String ProcessPassword(String password) {
        // Passwords shorter than 16 characters are padded up to 16. For each i from 1 to the
        // shortfall, the character at index 1 of RawToHex of byte i is appended. For example, a
        // 14-character password gets i = 1 and i = 2 appended and leaves with 16 characters.
        // Longer passwords are returned unchanged.
        if (password.length() < 16)
            (1..16 - password.length()).each { i -> password += StringUtils.RawToHex((byte[]) [i.byteValue()])[1] }

        return password
    }

    /**
     * Create local repository
     * @param name name of repository
     * @param path local path of repository
     * @param password password of repository
     * @param envs environments
     * @param defaultEnv default environment
     * @return is created repository
     */
    @Synchronized('lockObject')
    static Repository CreateRepository(String name, String path, String password, List<String> envs,
                                       String defaultEnv, List<String> needEnvironments = null,
                                       List<String> needLibraries = null, Boolean isUpdate) {
        // Validation runs in this order: name, path, then a password of 1 to 32 characters.
        // Environment names must all be non-blank with no surrounding spaces, and the same holds
        // for the default environment. Any failure throws before the file system or the registry
        // is touched.
        if (name == null || name.trim().length() == 0)
            throw new NullPointerException('Requires a name for the repository!')
        if (path == null || path.trim().length() == 0)
            throw new NullPointerException("Requires a path for the repository \"$name\"!")
        if (password == null || password.length() == 0)
            throw new NullPointerException("Requires a password for the repository \"$name\"!")
        if (password.length() > 32)
            throw new ExceptionRepository('Incorrect password format for repository "' + name + '", password length must be from 16 to 32 characters!')
        // Lengths over 32 were rejected just above, so from here on the password is 16 to 32
        // characters long.
        password = ProcessPassword(password)
        if (envs == null || envs.isEmpty()) throw new NullPointerException('A list of environments is required!')
        envs.each { e ->
            if (e == null || e?.trim()?.length() == 0)
                throw new NullPointerException("Environment name in list cannot be empty or null for repository \"$name\"!")
            if (e != e.trim())
                throw new ExceptionRepository("Enclosing spaces detected in environment name \"$e\" for repository \"$name\"!")
        }

        if (defaultEnv == null || defaultEnv?.trim()?.length() == 0)
            throw new NullPointerException("Default environment name cannot be empty or null for repository \"$name\"!")
        if (defaultEnv != defaultEnv.trim())
            throw new ExceptionRepository("Enclosing spaces detected in default environment name \"$defaultEnv\" for repository \"$name\"!")

        // The absolute path, not the canonical one, is used as the repository's identity in the
        // duplicate-path check below.
        path = FileUtils.TransformFilePath(path)
        def filePath = new File(path)
        if (!filePath.exists()) throw new ExceptionRepository("Path \"$path\" not found!")
        if (!filePath.isDirectory()) throw new ExceptionRepository("Path \"$path\" is not a directory!")
        def absPath = filePath.absolutePath

        // In update mode the repository's own entry is exempt, so saving it again with the same
        // path passes. Any other repository already on that directory causes a rejection.
        reps.each { repName, rep ->
            if (rep.path == absPath && !(isUpdate && repName == name))
                throw new ExceptionRepository("The repository with path \"$path\" is already registered!")
        }

        Repository res = null

        // For a new repository, the name must be free; the repository is built with the padded
        // password and then added. For an update, the repository must already exist, and it is
        // changed and reloaded in place.
        if (!isUpdate) {
            if (FindRepository(name) != null)
                throw new ExceptionRepository("Repository named \"$name\" is already registered!")

            res = new Repository(name, absPath, password, envs, defaultEnv, needEnvironments, needLibraries)
            // Collections.synchronizedMap locks on the map itself, so this block uses the same
            // monitor as the map's own calls.
            synchronized (reps) {
                reps.put(name, res)
            }
        } else {
            res = FindRepository(name, true)
            // The boolean returned by saveToConfig is negated and passed as the second argument of
            // loadRepository.
            def isReload = res.saveToConfig(password, envs, defaultEnv, needEnvironments, needLibraries)
            res.loadRepository(true, !isReload)
        }

        return res
    }

    /**
     * Register a repository from a disk directory with overriding default environment
     * @param name repository name
     * @param path local file directory
     * @param defaultEnv default environment
     * @param repositoryProperties list of repository properties
     * @param needBuildTree necessary to build the classes hierarchy tree
     * @return registered repository
     */
    @Synchronized('lockObject')
    static Repository RegisterRepository(String name, String path, String defaultEnv,
                                         Map<String, String> repositoryProperties = null, Boolean needBuildTree = true) {
        // Attaches an existing repository directory without a password. The name and the absolute
        // path must both be unused. needBuildTree defaults to true and is passed on to the
        // Repository constructor.
        if (name == null || name.length() == 0) throw new NullPointerException('Not set repository name!')
        if (path == null || path.length() == 0) throw new NullPointerException("Not set repository path for \"$name\"!")
        if (FindRepository(name) != null) throw new ExceptionRepository("Repository named \"$name\" is already loaded!")

        path = FileUtils.TransformFilePath(path)
        def filePath = new File(path)
        if (!filePath.exists()) throw new ExceptionRepository("Path \"$path\" not found!")
        if (!filePath.isDirectory()) throw new ExceptionRepository("Path \"$path\" is not a directory!")
        def absPath = filePath.absolutePath

        reps.each { repName, rep ->
            if (rep.path == absPath)
                throw new ExceptionRepository("The repository with path \"$path\" is already loaded for repository \"$repName\"!")
        }

        def res = new Repository(name, absPath, defaultEnv, repositoryProperties, needBuildTree)
        synchronized (reps) {
            reps.put(name, res)
        }

        return res
    }

    /**
     * Смена окружения по умолчанию для репозитория
     * @param name - имя репозитория
     * @param defaultEnv - имя окружения
     */
    static void ChangeDefaultEnvRepository(String name, String defaultEnv) {
        if (name == null || name.length() == 0) throw new NullPointerException('Not set repository name!')
        if (defaultEnv == null || defaultEnv.trim().length() == 0) throw new NullPointerException('Not set default environment!')
        // An unknown name throws here, before the new default environment is handed to the
        // repository.
        def rep = FindRepository(name, true)
        rep.changeDefaultEnv(defaultEnv)
    }

    /**
     * Проверка каталога репозитория без его регистрации
     * @param path путь к каталогу репозитория
     * @param repositoryProperties свойства репозитория
     */
    static Repository CheckRepository(String path, Map<String, String> repositoryProperties = null) {
        // Builds a Repository from the path and properties but never adds it to reps. Repeated
        // checks of the same path are therefore allowed, and FindRepository does not see the
        // result. A directory already used by a registered repository is still refused.
        if (path == null || path.length() == 0) throw new NullPointerException('Not set repository path!')

        path = FileUtils.TransformFilePath(path)
        def filePath = new File(path)
        if (!filePath.exists()) throw new ExceptionRepository("Путь \"$path\" не найден")
        if (!filePath.isDirectory()) throw new ExceptionRepository("Путь \"$path\" не является директорием")
        def absPath = filePath.absolutePath

        reps.each { repName, rep ->
            if (rep.path == absPath)
                throw new ExceptionRepository("По указанному пути \"$path\" уже подключен репозиторий \"$repName\"")
        }

        return new Repository(absPath, repositoryProperties)
    }

    /**
     * Unregister the repository from the storage
     * @param name of the repository
     */
    @Synchronized('lockObject')
    static Repository UnregisterRepository(String name) {
        // Throws for an unknown name, so the removal below always returns a repository. The
        // message is then logged through that repository's own Getl instance.
        FindRepository(name, true)

        def rep = reps.remove(name)
        rep.getl.logInfo("repositories: unregistered repository \"$name\"")

        return rep
    }

    /**
     * Переименование репозитория
     * @param name имя существующего репозитория
     * @param newName новое имя репозитория
     */
    @Synchronized('lockObject')
    static void RenameRepository(String name, String newName) {
        // The entry is moved from name to newName while lockObject is held, and the same
        // Repository object is kept. A new name used by another repository is refused.
        def rep = FindRepository(name, true)
        if (newName != name && FindRepository(newName) != null)
            throw new ExceptionRepository("Repository named \"$newName\" is already loaded!")
        reps.remove(name)
        reps.put(newName, rep)
        rep.getl.logInfo("repositories: renamed repository \"$name\" to \"$newName\"")
    }

    /**
     * Remove all local repositories
     */
    @Synchronized('lockObject')
    static void ClearRepositories() {
        // The map is cleared without calling anything on the removed repositories, unlike
        // ClearPackages, which calls done on each library.
        reps.clear()
    }

    /**
     * Find package in background space
     * @param name unique name of script package
     */
    @Synchronized('lockObject')
    static Library FindPackage(String name, Boolean checkExists = false) {
        if (name == null || name.length() == 0) throw new NullPointerException('Not set library name!')
        // Lowercasing makes lookups case-insensitive for entries stored under lowercase keys, as
        // RegisterPackage stores them.
        name = name.toLowerCase()

        def res = packages.get(name)
        if (checkExists && res == null) throw new ExceptionRepository("Library named \"$name\" not found!")

        return res
    }

    /**
     * Import package in code space
     * @param path unique name of script package
     */
    @Synchronized('lockObject')
    static Library ImportPackage(String path) {
        if (path == null || path.length() == 0) throw new NullPointerException('Not set library path!')

        // The given path is relative to packagesPath. Its canonical form is compared with each
        // registered library's filePath, so two entries cannot share a directory.
        path = FileUtils.TransformFilePath(packagesPath + '/' + path)
        def filePath = new File(path)
        if (!filePath.exists())
            throw new ExceptionRepository("Path \"$path\" not found for imporing library!")
        if (!filePath.isDirectory())
            throw new ExceptionRepository("Path \"$path\" is not a directory for importing library!")
        path = filePath.canonicalPath

        packages.each { name, lib ->
            if (lib.filePath == path)
                throw new ExceptionRepository("Library \"$name\" with path \"$path\" is already registered!")
        }

        // Here the package name is read by Library from inside the directory rather than passed
        // in. A null name means no usable easyportal.conf, and a name that is already taken is
        // rejected after loading.
        def res = new Library(path)
        if (res.name == null)
            throw new ExceptionRepository('The library does not contain a configuration file ' +
                    "\"${Library.PortalConfigName}\" with a description of the name!")

        if (packages.containsKey(res.name))
            throw new ExceptionRepository("Library \"${res.name}\" is already registered!")

        synchronized (packages) {
            packages.put(res.name, res)
        }

        getl.logInfo("repositories: library \"${res.name}\" registered for path \"$path\"")

        return res
    }

    /**
     * Registration of a package in the code repository
     * @param name unique name of script package
     * @param path file directory of package
     * @param isSystem it is a system package
     */
    @Synchronized('lockObject')
    static Library RegisterPackage(String name, String path, Boolean isSystem = false) {
        if (name == null || name.length() == 0) throw new NullPointerException('Not set library name!')
        name = name.toLowerCase()

        if (path == null || path.length() == 0)
            throw new NullPointerException("Not set path for library \"$name\"!")

        if (packages.containsKey(name))
            throw new ExceptionRepository("Library \"$name\" is already registered!")

        // System packages resolve under librariesPath and all others under packagesPath. For
        // example, Init's call ('easyloader', 'easyloader', true) gives librariesPath +
        // '/easyloader'.
        path = FileUtils.TransformFilePath((isSystem?librariesPath:packagesPath) + '/' + path)
        def filePath = new File(path)
        if (!filePath.exists())
            throw new ExceptionRepository("Path \"$path\" not found for library \"$name\"!")
        if (!filePath.isDirectory())
            throw new ExceptionRepository("Path \"$path\" is not a directory for library \"$name\"!")
        path = filePath.canonicalPath

        packages.each { itName, lib ->
            if (lib.filePath == path)
                throw new ExceptionRepository("Library \"$itName\" with path \"$path\" is already registered!")
        }

        // The map entry and the systemPackages entry are added in one block on the packages
        // monitor. This happens only after all the name and path checks have passed.
        def res = new Library(name, path, isSystem)

        synchronized (packages) {
            packages.put(name, res)
            if (isSystem) systemPackages.add(name)
        }

        getl.logInfo("repositories: library \"$name\" registered for path \"$path\"")

        return res
    }

    /**
     * Switched rep path library
     * @param name name of changed library
     * @param path new path
     * @param removeOldPath remove old path library
     */
    @Synchronized('lockObject')
    static Library SwitchPackagePath(String name, String path, Boolean removeOldPath = false) {
        if (name == null || name.length() == 0) throw new NullPointerException('Not set library name!')
        name = name.toLowerCase()

        if (path == null || path.length() == 0)
            throw new NullPointerException("Not set path for library \"$name\"!")

        // Fails for an unknown name or a system library, and only non-system libraries can be
        // switched. The new path is relative to packagesPath and must be an existing directory
        // that differs from the current one.
        def lib = FindPackage(name, true)
        if (lib.isSystem)
            throw new ExceptionRepository("Can not update system library \"$name\"!")

        path = FileUtils.TransformFilePath(packagesPath + '/' + path)
        def filePath = new File(path)
        if (!filePath.exists()) throw new ExceptionRepository("Path \"$path\" not found for library \"$name\"!")
        if (!filePath.isDirectory()) throw new ExceptionRepository("Path \"$path\" is not a directory for library \"$name\"!")
        if (lib.filePath == filePath.canonicalPath)
            throw new ExceptionRepository("Library \"$name\" already using path \"$path\"!")
        path = filePath.canonicalPath

        packages.each { repName, curLib ->
            if (curLib.filePath == path)
                throw new ExceptionRepository("Library \"$name\" with path \"$path\" is already registered!")
        }

        // The new Library, built with a fourth argument of true, replaces the old entry under the
        // same name before the old one is shut down. Lookups therefore never find the name missing
        // during a switch.
        def res = new Library(name, path, false, true)

        synchronized (packages) {
            packages.put(name, res)
        }

        // The old path is kept before the library is shut down. The reference is then dropped and
        // a garbage collection is requested, all before the optional deletion of the old
        // directory.
        def libFilePath = lib.filePath

        lib.done()
        lib = null
        System.gc()

        if (removeOldPath) {
            // A failed deletion is only logged; the switch has already taken effect and is still
            // returned.
            if (!FileUtils.DeleteDir(libFilePath)) getl.logError("Can not remove old directory \"$libFilePath\" for library \"$name\"!")
        }

        getl.logInfo("repositories: library \"$name\" switched to path \"$path\"")

        return res
    }

    /**
     * Remove the package from the code repository
     * @param name package name
     * @param removeFiles remove package files
     * @param allowSystems allow remove system libraries
     */
    @Synchronized('lockObject')
    static void UnregisterPackage(String name, Boolean removeFiles = false, Boolean allowSystems = false) {
        if (name == null || name.length() == 0)
            throw new NullPointerException('Not set package name!')
        name = name.toLowerCase()

        def lib = FindPackage(name, true)
        // Protection depends on membership in systemPackages, and passing allowSystems overrides
        // it.
        if (name in systemPackages && !allowSystems)
            throw new ExceptionRepository("It is not possible to unregister the system package \"$name\"!")

        // The entry leaves the map before done is called, so lookups stop finding the package
        // before it is shut down.
        packages.remove(name.toLowerCase())
        systemPackages.remove(name)

        def libFilePath = lib.filePath
        lib.done()
        lib = null

        // Files are deleted only on request, after a garbage collection request. A failure is
        // logged and does not raise an exception.
        if (removeFiles) {
            System.gc()
            if (!FileUtils.DeleteDir(libFilePath)) getl.logError("Can not remove old directory \"$libFilePath\" from repository \"$name\"!")
        }

        getl.logInfo("repositories: package \"$name\" unregistered")
    }

    /**
     * Remove all script packages from code space
     */
    @Synchronized('lockObject')
    static void ClearPackages() {
        // Calls done on every library before the map and the system names are emptied.
        packages.each { name, lib -> lib.done() }
        packages.clear()
        systemPackages.clear()
    }

    /**
     * Find script by class name
     * @param className full class name
     * @param checkExist check for exist class
     * @return script specification
     */
    @Synchronized('lockObject')
    static Library.ScriptSpec FindScriptByClass(String className, Boolean checkExist = false) {
        // Scans each package's script list and stops at the first script whose full class name
        // matches. Packages live in a HashMap, so the order in which they are searched is not
        // defined. Returns null when nothing matches, unless checkExist is set.
        if (className == null) throw new ExceptionRepository('Required class name')

        Library.ScriptSpec res = null
        for (p in packages) {
            for (script in p.value.list) {
                if (script.fullClassName == className) {
                    res = script
                    // This break only leaves the inner script loop; the check after the loop ends
                    // the package loop.
                    break
                }
            }
            if (res != null) break
        }
        if (res == null && checkExist) throw new ExceptionRepository("Script for class \"$className\" not found")

        return res
    }

    /**
     * Find documentation by class name
     * @param className full class name
     * @param checkExist check for exist class
     * @return documentation specification
     */
    @Synchronized('lockObject')
    static Library.DocumentationSpec FindDocumentationByClass(String className, Boolean checkExist = false) {
        // Does the same search as FindScriptByClass, but over each package's documentations list.
        if (className == null) throw new ExceptionRepository('Required class name')

        Library.DocumentationSpec res = null
        for (p in packages) {
            for (doc in p.value.documentations) {
                if (doc.fullClassName == className) {
                    res = doc
                    break
                }
            }
            if (res != null) break
        }
        if (res == null && checkExist) throw new ExceptionRepository("Documentation for class \"$className\" not found")

        return res
    }

    /**
     * Find all scripts by parameter type
     * @param paramType parameter class
     * @return list of all scripts names with a parameter type
     */
    @Synchronized('lockObject')
    static Map<String, List<String>> ScriptsByParamType(Class paramType) {
        // Maps each script's full class name to the names of its parameters whose declared type
        // equals paramType or is a subtype of it.
        if (paramType == null) throw new ExceptionRepository('Required parameter type!')

        def res = new HashMap<String, List<String>>()

        for (p in packages) {
            for (script in p.value.list) {
                def l = []
                script.scriptParams.each { scriptParams ->
                    if (paramType.isAssignableFrom(scriptParams.type as Class)) {
                        l.add(scriptParams.name as String)
                    }
                }
                // Scripts with no matching parameter are left out, so the result is an empty map
                // when nothing qualifies.
                if (!l.isEmpty()) res.put(script.fullClassName, l)
            }
        }

        return res
    }

    /**
     * Find package by class name
     * @param className full class name
     * @return library of the script
     */
    @Synchronized('lockObject')
    static Library FindPackageByClass(String className) {
        // Throws instead of returning null when no script declares the class.
        return FindScriptByClass(className, true).library
    }

    /**
     * Прочитать описание пакета по имени класса
     * @param className полное имя класса (с путем)
     */
    @Synchronized('lockObject')
    static String ScriptPackageDescription(String className) {
        // Takes the description from the script first, then from the documentation entry, and
        // returns null when neither exists.
        def c = FindScriptByClass(className, false)
        if (c == null) {
            def d = FindDocumentationByClass(className, false)
            if (d == null) {
                return null
            } else {
                return d.description
            }
        }
        return c.description
    }

    /**
     * Собрать иерархию объектов на основе имеющихся пакетов кода и загруженных рабочих пакетов
     * @param repName имя рабочей среды
     * @return итоговый список объектов
     */
    @Synchronized('lockObject')
    static List<ScriptTree> PackagesClasses(String repName = null, Boolean viewExtendDocumentation = false) {
        List<ScriptTree> res = []

        // Without repName, every package is included. With repName, the repository must exist, and
        // only packages in its listNeedLibraries or in systemPackages are included.
        def rep = (repName != null)?FindRepository(repName, true):null

        // sort(false) returns a sorted copy, so the trees come back in package-name order. Each
        // tree is cloned with viewExtendDocumentation, and a null clone is skipped.
        packages.keySet().toList().sort(false).each { name ->
            if (rep == null || name in rep.listNeedLibraries || name in systemPackages) {
                def p = packages.get(name)
                def tree = p.scriptTree.clone(viewExtendDocumentation)
                if (tree != null) res.add(tree)
            }
        }

        return res
    }

    /**
     * Encrypt repository access password
     * @param originalPassword
     */
    static String EncryptRepositoryPassword(String originalPassword) {
        if (originalPassword == null || originalPassword.trim().length() == 0) throw new ExceptionRepository('Required "originalPassword"!')
        // The regex must match the whole string: a # at both ends with at least one character
        // between them. Such a value counts as already encrypted and is returned unchanged, so
        // calling this again is harmless.
        if (originalPassword.matches('[#].+[#]')) return originalPassword
        if (originalPassword == null || originalPassword.length() < 16 || originalPassword.length() > 32)
            // Only plain passwords of 16 to 32 characters are encrypted. The result is the
            // ciphertext wrapped in # markers, which DecryptRepositoryPassword recognizes.
            throw new ExceptionRepository('Password must be between 16 and 32 characters!')

        return '#' + StringUtils.Encrypt(originalPassword, new String(RepositoryObjects._storage_key)) + '#'
    }

    /**
     * Decrypt repository access password
     * @param encryptedPassword
     */
    static String DecryptRepositoryPassword(String encryptedPassword) {
        if (encryptedPassword == null || encryptedPassword.trim().length() == 0) throw new ExceptionRepository('Required "encryptedPassword"!')

        // A value without # markers is returned as plain text. Otherwise the markers are stripped
        // and the value is decrypted with the same key that EncryptRepositoryPassword uses, so
        // decrypting an encrypted password gives back the original.
        if (!encryptedPassword.matches('[#].+[#]')) return encryptedPassword
        return StringUtils.Decrypt(encryptedPassword.substring(1, encryptedPassword.length() - 1),
                new String(RepositoryObjects._storage_key))
    }

    static protected final def lockObject = new Object()

    /**
     * Remove package directories that are not used by registered non-system packages
     */
    static void ClearLeftPackagesPath() {
        // Collects the Unix-form file paths of all non-system packages. It then lists packagesPath
        // and deletes each entry whose packagesPath + '/' + name is not among them.
        def paths = packages.findAll { name, lib -> !lib.isSystem }.collect { name, lib -> FileUtils.ConvertToUnixPath(lib.filePath) }

        getl.files {
            rootPath = packagesPath
            def list = listDir()
            for(int i = 0; i < list.size(); i++) {
                def dir = list.item(i)
                def dirName = dir.filename as String
                def fn = packagesPath + '/' + dirName
                // The comparison is on exact text, so a directory survives only when a registered
                // library's stored path, in Unix form, spells out this exact string.
                if (!(fn in paths)) {
                    getl.logFinest("!!! Removing oldest package directory \"$fn\" ...")
                    try {
                        FileUtils.DeleteFolder(fn, true)
                        getl.logInfo(">>> Removed oldest package directory \"$fn\" complete")
                    }
                    catch (Exception e) {
                        // A failed deletion is logged and the loop continues with the next entry.
                        logger.severe("Can not remove directory \"$fn\"", e)
                    }
                }
            }
        }
    }

    /**
     * Log lock object
     */
    static protected final def lockLog = new Object()

    /**
     * Component version list
     * @return map with keys as component names and values as versions
     */
    static Map<String, String> ComponentVersions() {
        // Reads the portal version and build date from the EASYPORTAL_VERSION and EASYPORTAL_DATE
        // system properties. The date is parsed as yyyyMMdd and reformatted as yyyy-MM-dd. The
        // Getl and easyloader versions come from their Version singletons.
        def res = [:]
        res.portal_version = System.getProperty('EASYPORTAL_VERSION')
        res.portal_date = DateUtils.FormatDate('yyyy-MM-dd',
                DateUtils.ParseDate('yyyyMMdd', System.getProperty('EASYPORTAL_DATE'), true))
        res.getl_version = Version.instance.version
        res.easyloader_version = ru.evdaren.easyloader.sub.deploy.Version.instance.version

        return res
    }
}
