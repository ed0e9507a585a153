/*
 * Stand-in for GETL 4 (getl.lang.sub.RepositoryObjects), written from this project's callers: the
 * objects of one repository type registered by name in a Getl instance. The type names are the
 * ones the project uses (see Library.ClassObject2TypeObject).
 */
package getl.lang.sub

class RepositoryObjects {
    /** Key that repository passwords are encrypted with */
    static public final char[] _storage_key = 'getl-stand-in-storage-key'.toCharArray()

    static public final String CONNECTIONS = 'RepositoryConnections'
    static public final String DATASETS = 'RepositoryDatasets'
    static public final String FILEMANAGERS = 'RepositoryFilemanagers'
    /** Types whose objects differ by environment */
    static public final List<String> ENV_TYPES = [CONNECTIONS, FILEMANAGERS].asImmutable()

    RepositoryObjects(String type) { this.type = type }

    /** Repository type */
    final String type

    private final Map<String, GetlRepository> objects = new TreeMap<String, GetlRepository>()

    /** Object by name, null if absent */
    GetlRepository find(String name) {
        synchronized (objects) { objects.get(name) }
    }

    /** Register object under name */
    GetlRepository register(String name, GetlRepository obj) {
        obj.dslNameObject = name
        synchronized (objects) { objects.put(name, obj) }
        return obj
    }

    /** Remove object */
    GetlRepository unregister(String name) {
        synchronized (objects) { objects.remove(name) }
    }

    /** Remove all objects */
    void clear() {
        synchronized (objects) { objects.clear() }
    }

    /** Sorted names of objects */
    List<String> listNames() {
        synchronized (objects) { new ArrayList<String>(objects.keySet()) }
    }
}
