/*
 * A repository of GETL objects kept in a folder. The folder holds the settings file written by
 * saveToConfig (encrypted password, environments, default environment, needed environment
 * properties and packages) and the objects saved by the repository storage manager of its own Getl
 * instance. loadRepository reads the objects of the default environment and can build the object
 * tree for the UI; findDependencies tells which objects name a given one in their settings.
 */
package ru.evdaren.portal.repository.engine

import getl.lang.Getl
import getl.lang.sub.ParseObjectName
import getl.lang.sub.RepositoryObjects
import getl.utils.Config
import getl.utils.StringUtils
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import ru.evdaren.portal.repository.dto.RepositoryTree
import ru.evdaren.portal.repository.exceptions.ExceptionRepository
import ru.evdaren.portal.repository.sub.WorkflowProcess

/**
 * Repository of objects
 */
class Repository {
    /** Settings file in the repository folder */
    static public final String ConfigFileName = 'repository.json'

    /** Repository object types with their descriptions */
    static public final Map<String, String> typeDescriptions = [
            RepositoryConnections: 'Connections', RepositoryDatasets: 'Datasets', RepositoryFilemanagers: 'File managers',
            RepositorySequences: 'Sequences', RepositoryHistorypoints: 'History points', RepositorySetOfTables: 'Sets of tables',
            RepositoryMapTables: 'Maps of tables', RepositoryMonitorRules: 'Monitor rules', RepositoryReferenceFiles: 'Reference files',
            RepositoryReferenceVerticaTables: 'Reference Vertica tables', RepositoryWorkflows: 'Workflows'].asImmutable()

    /** Connection types */
    static enum TypeConnections { JDBC, CSV, FILES, OTHER }
    /** Dataset types */
    static enum TypeDatasets { TABLE, VIEW, QUERY, FILE, OTHER }

    /** New repository in an empty folder */
    Repository(String name, String absPath, String password, List<String> envs, String defaultEnv,
               List<String> needEnvironments, List<String> needLibraries) {
        this.name = name
        this.path = absPath
        initGetl()
        saveToConfig(password, envs, defaultEnv, needEnvironments, needLibraries)
        loadRepository(true, false)
    }

    /** Repository registered from its folder */
    Repository(String name, String absPath, String defaultEnv, Map<String, String> repositoryProperties, Boolean needBuildTree = true) {
        this.name = name
        this.path = absPath
        this.properties = repositoryProperties
        initGetl()
        readConfig()
        if (defaultEnv != null) {
            checkEnv(defaultEnv)
            this.defaultEnv = defaultEnv
        }
        loadRepository(needBuildTree, false)
    }

    /** Repository checked in its folder without registration */
    Repository(String absPath, Map<String, String> repositoryProperties) {
        this.name = null
        this.path = absPath
        this.properties = repositoryProperties
        initGetl()
        readConfig()
        loadRepository(false, false)
    }

    /** Repository name */
    final String name
    /** Absolute path of the repository folder */
    final String path
    /** Getl instance of the repository */
    final Getl getl = new Getl()
    /** Environments */
    List<String> environments
    /** Default environment */
    String defaultEnv
    /** Global properties passed to workflows */
    List<String> listNeedEnvironments = []
    /** Packages used by workflows (lower case names) */
    List<String> listNeedLibraries = []
    /** Running workflows by name */
    final Map<String, WorkflowProcess> workflowRunning = Collections.synchronizedMap(new HashMap<String, WorkflowProcess>())
    /** Object tree for the UI */
    List<RepositoryTree> tree = []

    private Map<String, String> properties
    private String password
    private Boolean isLoaded = false

    /** Repository properties */
    Map<String, String> repositoryProperties() {
        return (properties != null) ? new HashMap<String, String>(properties) : new HashMap<String, String>()
    }

    /** Logging of the repository: the log paths of Repositories with {repository} as its name */
    private void initGetl() {
        def vars = Config.SystemProps() + [repository: name ?: '_check']
        getl.tap {
            if (Repositories.logLevel != null) logging.logFileLevel = Repositories.logLevel
            if (Repositories.logPath != null)
                logging.logFileName = new File(StringUtils.EvalMacroString(Repositories.logPath, vars) + '/{date}.log').absolutePath
            if (Repositories.jdbcLogPath != null)
                options.jdbcConnectionLoggingPath = new File(StringUtils.EvalMacroString(Repositories.jdbcLogPath, vars)).absolutePath
            if (Repositories.filesLogPath != null)
                options.fileManagerLoggingPath = new File(StringUtils.EvalMacroString(Repositories.filesLogPath, vars)).absolutePath
            repositoryStorageManager.storagePath = this.path
        }
    }

    private File getConfigFile() { new File(path, ConfigFileName) }

    private void checkEnv(String env) {
        if (!(env in environments))
            throw new ExceptionRepository("Environment \"$env\" is not defined for repository \"${name ?: path}\"!")
    }

    /** Read settings from the repository folder */
    private void readConfig() {
        if (!configFile.exists())
            throw new ExceptionRepository("Settings file \"$ConfigFileName\" not found in repository path \"$path\"!")
        def conf = new JsonSlurper().parse(configFile, 'utf-8') as Map
        password = Repositories.DecryptRepositoryPassword(conf.password as String)
        environments = conf.environments as List<String>
        defaultEnv = conf.defaultEnvironment as String
        listNeedEnvironments = (conf.needEnvironments ?: []) as List<String>
        listNeedLibraries = (conf.needLibraries ?: []) as List<String>
        if (environments == null || environments.isEmpty())
            throw new ExceptionRepository("No environments in settings of repository path \"$path\"!")
        checkEnv(defaultEnv)
        getl.repositoryStorageManager.storagePassword = password
    }

    /**
     * Write settings to the repository folder
     * @return true when the password or environments changed and the objects must be loaded again
     */
    Boolean saveToConfig(String password, List<String> envs, String defaultEnv, List<String> needEnv, List<String> needLibs) {
        if (!(defaultEnv in envs))
            throw new ExceptionRepository("Default environment \"$defaultEnv\" is not in the environments of repository \"$name\"!")
        def isReload = (this.password != password || this.environments != envs || this.defaultEnv != defaultEnv)
        if (this.password != null && this.password != password)
            getl.repositoryStorageManager.changePassword(password)

        this.password = password
        this.environments = new ArrayList<String>(envs)
        this.defaultEnv = defaultEnv
        this.listNeedEnvironments = (needEnv != null) ? new ArrayList<String>(needEnv) : []
        this.listNeedLibraries = (needLibs != null) ? needLibs.collect { it.toLowerCase() } : []
        getl.repositoryStorageManager.storagePassword = password
        writeConfig()

        return isReload
    }

    private void writeConfig() {
        configFile.setText(JsonOutput.prettyPrint(JsonOutput.toJson([password: Repositories.EncryptRepositoryPassword(password),
                environments: environments, defaultEnvironment: defaultEnv, needEnvironments: listNeedEnvironments,
                needLibraries: listNeedLibraries])), 'utf-8')
    }

    /**
     * Load objects of the default environment
     * @param needBuildTree build the object tree
     * @param useLoaded keep objects already loaded
     */
    void loadRepository(Boolean needBuildTree, Boolean useLoaded) {
        if (!useLoaded || !isLoaded) {
            getl.repositoryStorageManager.environment = defaultEnv
            def count = getl.repositoryStorageManager.loadRepository()
            isLoaded = true
            getl.logInfo("repository: loaded $count objects from \"$path\" for environment \"$defaultEnv\"")
        }
        if (needBuildTree) buildTree()
    }

    /** Change default environment and load its objects */
    void changeDefaultEnv(String env) {
        checkEnv(env)
        defaultEnv = env
        writeConfig()
        loadRepository(!tree.isEmpty(), false)
    }

    /** Objects of the type */
    RepositoryObjects repositoryFromType(String type) {
        if (!typeDescriptions.containsKey(type)) throw new ExceptionRepository("Unknown repository type \"$type\"!")
        return getl.repositoryObjects(type)
    }

    /**
     * Objects that name the given object in their settings
     * @param type type of the object
     * @param name name of the object
     * @param searchTypes types to search (null for all)
     * @param skipEmpty leave out types without dependent objects
     * @return map of type to the names of dependent objects
     */
    Map<String, List<String>> findDependencies(String type, String name, List<String> searchTypes = null, Boolean skipEmpty = true) {
        if (repositoryFromType(type).find(name) == null)
            throw new ExceptionRepository("Object \"$name\" not found in repository")
        def res = new LinkedHashMap<String, List<String>>()
        (searchTypes ?: typeDescriptions.keySet().toList()).each { t ->
            def objects = repositoryFromType(t)
            def names = objects.listNames().findAll { n ->
                !(t == type && n == name) && UsesName(objects.find(n).exportParams(), name)
            }
            if (!names.isEmpty() || !skipEmpty) res.put(t, names)
        }
        return res
    }

    /** The value or any value nested in it is the name */
    static private Boolean UsesName(Object value, String name) {
        if (value instanceof Map) return (value as Map).values().any { UsesName(it, name) }
        if (value instanceof List) return (value as List).any { UsesName(it, name) }
        return value?.toString() == name
    }

    /** Build object tree: type, group and object nodes */
    void buildTree() {
        def res = []
        typeDescriptions.each { type, description ->
            def typeNode = new RepositoryTree(id: type, value: description, typeObject: type)
            def objects = getl.repositoryObjects(type)
            objects.listNames().each { objName ->
                def p = ParseObjectName.Parse(objName)
                def parent = typeNode
                if (p.groupName != null) {
                    parent = typeNode.data.find { it.groupName == p.groupName && it.typeObject == null }
                    if (parent == null) {
                        parent = new RepositoryTree(id: "$type@${p.groupName}", value: p.groupName, groupName: p.groupName, parent: typeNode)
                        typeNode.data.add(parent)
                    }
                }
                parent.data.add(new RepositoryTree(id: "$type@$objName", value: p.objectName, groupName: p.groupName,
                        typeObject: type, parent: parent))
            }
            res.add(typeNode)
        }
        tree = res
    }

    /** Repository object name from a table name: without the characters a name may not hold */
    static String Table2ObjectName(String table) {
        return (table ?: '').replaceAll('[:/\\\\]', '_').toLowerCase()
    }

    @Override
    String toString() { name ?: path }
}
