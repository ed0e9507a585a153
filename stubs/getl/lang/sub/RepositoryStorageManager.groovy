/*
 * Stand-in for GETL 4 (getl.lang.sub.RepositoryStorageManager), written from this project's
 * callers: saves the repository objects of a Getl instance to a folder and loads them back. Each
 * object is a JSON file <storagePath>/<type>/<group>/<name>.json holding its class and params;
 * connections and file managers get one file per environment (<name>.<env>.json), and their
 * "password" param is kept encrypted with storagePassword.
 */
package getl.lang.sub

import getl.data.Field
import getl.lang.Getl
import getl.utils.StringUtils
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class RepositoryStorageManager {
    RepositoryStorageManager(Getl ownerGetl) { this.ownerGetl = ownerGetl }

    private final Getl ownerGetl

    /** Repository folder */
    String storagePath
    /** Password for encrypting the secrets of objects */
    String storagePassword
    /** Environment of connections and file managers */
    String environment = 'dev'

    /** Fields of the history of processed objects */
    List<Field> getSavingStoryFields() {
        [new Field(name: 'object_name', type: Field.Type.STRING), new Field(name: 'event_time', type: Field.Type.DATETIME),
         new Field(name: 'status', type: Field.Type.STRING)]
    }

    /** File of the object */
    File objectFile(String type, String name, String env = null) {
        def p = ParseObjectName.Parse(name)
        def envSuffix = (type in RepositoryObjects.ENV_TYPES) ? '.' + (env ?: environment) : ''
        new File(storagePath, type + '/' + (p.groupName != null ? p.groupName + '/' : '') + p.objectName + envSuffix + '.json')
    }

    /** Save the registered object to its file */
    void saveObject(String type, GetlRepository obj, String env = null) {
        def params = obj.exportParams()
        if (params.password != null && storagePassword != null)
            params.password = StringUtils.Encrypt(params.password as String, storagePassword)
        def file = objectFile(type, obj.dslNameObject, env)
        file.parentFile.mkdirs()
        file.setText(JsonOutput.prettyPrint(JsonOutput.toJson([className: obj.getClass().name, params: params])), 'utf-8')
    }

    /** Remove the file of the object */
    Boolean removeObject(String type, String name, String env = null) {
        objectFile(type, name, env).delete()
    }

    /** Load objects of all types (or the given one) for the environment, returns their count */
    Integer loadRepository(String onlyType = null) {
        if (storagePath == null) throw new NullPointerException('Required storage path!')
        def root = new File(storagePath)
        Integer count = 0
        root.listFiles()?.findAll { it.isDirectory() && it.name.startsWith('Repository') && (onlyType == null || it.name == onlyType) }?.each { typeDir ->
            def type = typeDir.name
            def objects = ownerGetl.repositoryObjects(type)
            objects.clear()
            def suffix = (type in RepositoryObjects.ENV_TYPES) ? ".${environment}.json" : '.json'
            typeDir.eachFileRecurse(groovy.io.FileType.FILES) { file ->
                if (!file.name.endsWith(suffix)) return
                def group = root.toPath().resolve(type).relativize(file.parentFile.toPath()).toString().replace('\\', '/')
                def objectName = file.name.substring(0, file.name.length() - suffix.length())
                def data = new JsonSlurper().parse(file, 'utf-8') as Map
                def obj = Class.forName(data.className as String, true, Getl.classLoader)
                        .getDeclaredConstructor().newInstance() as GetlRepository
                def params = data.params as Map<String, Object>
                if (params.password != null && storagePassword != null)
                    params.password = StringUtils.Decrypt(params.password as String, storagePassword)
                obj.importParams(params)
                obj.dslCreator = ownerGetl
                objects.register((group.length() > 0) ? "$group:$objectName" : objectName, obj)
                count++
            }
        }
        return count
    }

    /** Encrypt the saved secrets of all environments with a new password */
    void changePassword(String newPassword) {
        def root = new File(storagePath)
        RepositoryObjects.ENV_TYPES.each { type ->
            def dir = new File(root, type)
            if (dir.isDirectory()) dir.eachFileRecurse(groovy.io.FileType.FILES) { file ->
                def data = new JsonSlurper().parse(file, 'utf-8') as Map
                def params = data.params as Map
                if (params.password == null) return
                def password = (storagePassword != null) ? StringUtils.Decrypt(params.password as String, storagePassword) : params.password
                params.password = (newPassword != null) ? StringUtils.Encrypt(password as String, newPassword) : password
                file.setText(JsonOutput.prettyPrint(JsonOutput.toJson(data)), 'utf-8')
            }
        }
        storagePassword = newPassword
    }
}
