/*
 * Scans a library directory of jar files, registers the Getl script classes and localized markdown
 * documents found inside them, and arranges both into a package tree. Refresh reads an optional
 * easyportal.conf from the directory for the library name and for include, exclude and
 * documentation masks. It then opens each jar as a resource source, merges the directory masks
 * with the jar's own, and loads matching classes through the shared library class loader. Script
 * classes are instantiated so their public instance properties can be read as parameter
 * descriptions. buildScriptTree runs last, after the script and document lists are filled, and
 * done releases the classes and the loader.
 */
package ru.evdaren.portal.repository.engine

import getl.config.ConfigSlurper
import getl.data.Connection
import getl.data.Dataset
import getl.files.Manager
import getl.jdbc.HistoryPointManager
import getl.jdbc.Sequence
import getl.lang.Getl
import getl.lang.sub.GetlRepository
import getl.models.MapTables
import getl.models.MonitorRules
import getl.models.ReferenceFiles
import getl.models.ReferenceVerticaTables
import getl.models.SetOfTables
import getl.models.Workflows
import getl.utils.DateUtils
import getl.utils.FileUtils
import getl.utils.Path
import getl.utils.StringUtils

import java.lang.reflect.Modifier
import java.sql.Date
import java.sql.Time

import ru.evdaren.easyloader.launcher.Job
import ru.evdaren.portal.repository.dto.ScriptTree
import ru.evdaren.portal.repository.exceptions.ExceptionRepository

/**
 Репозиторий скриптов
 */
class Library {

	/**
	 * Library name; when it comes from a config file it is stored lower-cased, and every later
	 * config name is compared against it.
	 */
	String name

	String filePath

	/**
	 * When true, refresh uses the job class loader as it is instead of building a loader from the
	 * directory.
	 */
	private Boolean isSystem = false

	/**
	 * Registered Getl script classes; refresh clears this list and refills it, sorted by full
	 * class name.
	 */
	public List<ScriptSpec> list

	/**
	 * Markdown documents whose dotted names matched a documentation mask.
	 */
	public List<DocumentationSpec> documentations

	/**
	 * Loader that script classes are resolved through; refresh builds it lazily, and setFilePath
	 * resets it to null when the directory changes.
	 */
	private ClassLoader libClassLoader

	/**
	 * Config file name, looked up both at the library directory root and at the root of each jar.
	 */
	static public final String PortalConfigName = 'easyportal.conf'

	private ScriptTree scriptTree

	/**
	 Конструктор объекта

	 @param filePath каталог библиотеки
	 */
	Library(String filePath) {
		// The synchronized wrappers lock each single list call; iteration such as find or each is
		// not covered by that lock.
		list = Collections.synchronizedList(new ArrayList<Library.ScriptSpec>())
		documentations = Collections.synchronizedList(new ArrayList<Library.DocumentationSpec>())
		setFilePath(filePath)
		// This constructor has no preset name, so the root-name check is on and refresh fails
		// unless some config file names the library.
		refresh(true)
	}

	/**
	 * rootName may be null, in which case the first config name found becomes the library name.
	 */
	Library(String rootName, String filePath, Boolean isSystem = false, Boolean checkRootName = false) {
		list = Collections.synchronizedList(new ArrayList<Library.ScriptSpec>())
		documentations = Collections.synchronizedList(new ArrayList<Library.DocumentationSpec>())
		this.name = rootName
		this.isSystem = isSystem
		setFilePath(filePath)

		refresh(checkRootName)
	}

	public String getName() {
		return name
	}

	private void setName(String value) {
		this.name = value
	}

	String getFilePath() {
		return filePath
	}

	protected void setFilePath(String value) {
		// The path is expanded by TransformFilePath before the check, and a missing directory
		// aborts before any state changes.
		if (!FileUtils.ExistsFile(FileUtils.TransformFilePath(value), true))
			throw new ExceptionRepository("Directory \"$value\" not found!")

		// Passing the same path keeps the current loader, so classes already loaded stay usable.
		if (filePath == value)
			return

		filePath = value
		// A loader built from a directory is a URLClassLoader, and closing it releases its jar
		// handles; the next refresh creates a new one.
		if (libClassLoader != null) {
			if (libClassLoader instanceof URLClassLoader) {
				libClassLoader.close()
			}
		}
		libClassLoader = null
	}

	String fullFilePath() {
		// The canonical path gives one absolute form for the file-manager root, the jar paths and
		// the log messages.
		return new File(FileUtils.TransformFilePath(filePath)).canonicalPath
	}

	Boolean getIsSystem() {
		return isSystem
	}

	private Getl getGetl() {
		// Logging and file managers all come from the shared Getl instance held by Repositories.
		Repositories.getl
	}

	ClassLoader getLibClassLoader() {
		return libClassLoader
	}

	void refresh(Boolean isCheckRootName = false) {
		if (filePath == null)
			throw new ExceptionRepository('File path not specified!')

		getl.logFinest("Load library from \"${fullFilePath()}\" ...")
		// The loader is rebuilt only after setFilePath has reset it; the jars get the job class
		// loader as parent, so scripts can see the job classpath.
		if (libClassLoader == null) {
			libClassLoader = (isSystem)?Job.classLoader: FileUtils.ClassLoaderFromPath(fullFilePath(), Job.classLoader)
		}
		list.clear()
		documentations.clear()
		String findRootName = null

		getl.tap {
			String mainLibrary = null

			def including = []
			def excluding = []

			def jarFiles = []
			def docs = []

			// Читаем конфигурацию библиотеки и список jar файлов
			files {
				rootPath = fullFilePath()

				// Ищем конфигурационный скрипт библиотеки
				if (existsFile(PortalConfigName)) {
					// The config is copied to the manager's local directory because ConfigSlurper
					// reads a File; the finally block deletes the copy even if parsing or the name
					// check throws.
					download(PortalConfigName)
					def f = new File("$localDirectory/$PortalConfigName")
					try {
						def s = ConfigSlurper.LoadConfigFile(f)

						if (s.name != null) {
							// Names are lower-cased before the comparison, so a config naming
							// "Sales" matches a library named "sales", but a preset name
							// containing capitals never matches.
							findRootName = (s.name as String).toLowerCase()
							mainLibrary = findRootName

							if (getName() == null)
								setName(mainLibrary)
							else if (findRootName != getName())
								throw new ExceptionRepository("When updating library \"${getName()}\", " +
										"file \"${f}\" specified library name \"${findRootName}\" " +
										"which is not the same as the current name!")
						}

						if (s.include != null) {
							// Directory-level include and exclude masks are later prepended to
							// every jar's masks; documentation masks from the directory and from
							// all jars accumulate in docs.
							including = Path.Masks2Paths(s.include as List)
						}
						if (s.exclude != null) {
							excluding = Path.Masks2Paths(s.exclude as List)
						}
						if (s.documentation != null) {
							docs.addAll(Path.Masks2Paths(s.documentation as List))
						}

					} finally {
						FileUtils.DeleteFile(f.path)
					}
				}

				jarFiles = list('*.jar')
			}
			logFine("Found ${StringUtils.WithGroupSeparator(jarFiles.size())} jar files in library " +
					"from path \"${fullFilePath()}\"")

			jarFiles.each { file ->
				String fn = file.filename as String
				def jarFile = new File("${fullFilePath()}/${file.filename}")
				logFinest("Class analysis in jar file \"$jarFile\" ...")

				// This loader has a null parent and serves only to read the jar's entries as
				// resources, so lookups see this jar alone; classes are loaded later through
				// libClassLoader. It is closed once the jar is read.
				def classLoader = new URLClassLoader([jarFile.toURI().toURL()] as URL[], null as ClassLoader)
				resourceFiles { man ->
					useClassLoader(classLoader)
					useResourcePath("${fullFilePath()}/${fn}")
					// The manager's own error logging is off; a failed connect is logged here with
					// the resource path and rethrown, which aborts the whole refresh.
					writeErrorsToLog = false

					try {
						connect()
					} catch (Exception e) {
						getl.logError("Can not read resource from library \"$resourcePath\": ${e.message}")
						classLoader.close()
						throw e
					}

					def jarIncluding = []
					def jarExcluding = []

					// Ищем в библиотеке файл с опциями библиотеки
					if (existsFile(PortalConfigName)) {
						download(PortalConfigName)
						def f = new File("$localDirectory/$PortalConfigName")
						try {
							def s = ConfigSlurper.LoadConfigFile(f)

							if (s.name != null) {
								findRootName = (s.name as String).toLowerCase()
								if (getName() == null)
									setName(findRootName)
								else if (mainLibrary == null && findRootName != getName())
									throw new ExceptionRepository("When updating library \"${getName()}\", " +
											"file \"${file.filename}\" specified library name \"${findRootName}\" " +
											"which is not the same as the current name!")
							}

							if (s.include != null) {
								jarIncluding = Path.Masks2Paths(s.include as List)
							}
							if (s.exclude != null) {
								jarExcluding = Path.Masks2Paths(s.exclude as List)
							}

							if (s.documentation != null) {
								docs.addAll(Path.Masks2Paths(s.documentation as List))
							}

						} finally {
							FileUtils.DeleteFile(f.path)
						}
						logInfo("Successfull loaded configuration file \"$PortalConfigName\" " +
								"in jar file \"${jarFile.toURI().toURL()}\"!")
					}
					else
					{
						logWarn("Configuration file \"$PortalConfigName\" not found in jar file \"${jarFile.toURI().toURL()}\"!")
					}

					// Объединяем фильтры из общего списка фильтров и списка фильтров библиотеки
					jarIncluding = including + jarIncluding
					// Each jar gets the directory masks followed by its own, and its own lists
					// start empty again for every jar.
					jarExcluding = excluding + jarExcluding

					def files = man.buildListFiles('*.class') { it.recursive = true }

					// Position returns 0 when '$' is absent, so inner and anonymous class files
					// such as Outer$Inner.class are skipped.
					files.readOpts.where = "Position('\$', filename) = 0"

					// Инициализируем список доступных классов в библиотеке
					files.eachRow { classParams ->
						def ls = new ScriptSpec()
						ls.library = this
						// The class file's directory inside the jar becomes the package. For
						// example, filepath "org/demo" and filename "Load.class" give "org.demo"
						// and "Load".
						ls.packageName = (classParams.filepath as String).replace('/', '.')
						ls.className = FileUtils.ExcludeFileExtension(classParams.filename as String)

						// An empty include list admits every class; exclusion is checked after
						// inclusion, so a class matching both lists is dropped.
						if (!jarIncluding.isEmpty()) {
							//TODO: проверка имени класса, а не имени пакета
							if (!Path.MatchList(ls.fullClassName, jarIncluding))
								return
						}

						if (!jarExcluding.isEmpty()) {
							//TODO: проверка имени класса, а не имени пакета
							if (Path.MatchList(ls.fullClassName, jarExcluding))
								return
						}

						// Производим регистрацию
						def scriptClass = libClassLoader.loadClass(ls.fullClassName)

						// getConstructors lists only public constructors, so only Getl subclasses
						// with at least one public constructor are registered.
						if (Getl.isAssignableFrom(scriptClass) && scriptClass.constructors.length > 0) {
							ls.scriptClass = scriptClass as Class<Getl>
							try {
								// A failure while reading parameters is logged with the jar name
								// and rethrown, which aborts the refresh.
								ls.scriptParams = readClassFields(ls.fullClassName)
							}
							catch (Exception e) {
								logError("Error read parameters for script \"${ls.fullClassName}\" in jar file \"$jarFile\"", e)
								throw e
							}
							list << ls
							logFine("Successfully loaded class \"${ls.fullClassName}\" for jar file \"$jarFile\" (${StringUtils.WithGroupSeparator(ls.scriptParams.size())} params detected)")

							// Ищем локализованное описание для класса
							def descFileName = "${classParams.filepath as String}/${ls.className}.${Repositories.language}.md"

							if (existsFile(descFileName)) {
								def descFile = download(descFileName, localDirectory + '/' + descFileName)

								try {
									// The text is stored gzip-compressed; getDescription unpacks
									// it when asked.
									ls.descriptionByte = StringUtils.GZip(descFile.text)
								}
								finally {
									descFile.delete()
								}
								logFine("Successfully loaded documentation \"${ls.fullClassName}\" for jar file \"$jarFile\"")
							}
						}
					}

					// Ищем все описания
					if (!docs.isEmpty()) {
						// The markdown scan runs for each jar only once some documentation mask
						// exists, from the directory or from jars already processed.
						def docList = man.buildListFiles("*.${Repositories.language}.md") { it.recursive = true }

						docList.eachRow { docParams ->
							def lds = new DocumentationSpec()
							lds.library = this
							lds.packageName = (docParams.filepath as String).replace('/', '.')
							// Both extensions are stripped, so "Guide.ru.md" gives the class name
							// "Guide".
							lds.className = FileUtils.ExcludeFileExtension(FileUtils.ExcludeFileExtension(docParams.filename as String))

							// The dotted name, such as "org.demo.Guide", is matched against the
							// documentation masks; files that do not match are skipped.
							if (!Path.MatchList(lds.fullClassName, docs)) {
								return
							}

							// Производим регистрацию
							def descFileName = "${docParams.filepath as String}/${docParams.filename}"

							if (existsFile(descFileName)) {
								def descFile = download(descFileName, localDirectory + '/' + descFileName)
								try {
									lds.descriptionByte = StringUtils.GZip(descFile.text)
								}
								finally {
									descFile.delete()
								}

								documentations.add(lds)
								logInfo("Successfully loaded documentation \"${lds.fullClassName}\" for jar file \"$jarFile\"")
							}
						}
					}
				}
				classLoader.close()
			} // Проход по JAR файлам с классами
			// With the check on, the refresh fails unless some directory or jar config supplied a
			// name during this call.
			if (isCheckRootName) {
				if (!(findRootName != null && getName() != null)) {
					throw new ExceptionRepository("The configuration file \"$PortalConfigName\" with the given library " +
							"name in path \"$filePath\" was not found!")
				}
			}
		}

		// sort(true) sorts the list in place.
		list.sort(true) { it.fullClassName }
		// The tree holds its own nodes built from the lists, so it must be rebuilt after every
		// refresh.
		buildScriptTree()

		getl.logInfo("Successfully loaded library for path \"${fullFilePath()}\" (${list.size()} classes, ${documentations.size()} documentations)")
	}
	/** Найти описание класса по полному имени класса */
	ScriptSpec findClassByName(String fullClassName, Boolean generateError = false) {
		// A null name is rejected; an unknown name returns null unless generateError asks for an
		// exception.
		if (fullClassName == null) throw new ExceptionRepository('Required class name!')

		def res = list.find { it.fullClassName == fullClassName }
		if (res == null && generateError) throw new ExceptionRepository("Class \"$fullClassName\" not registered!")

		return res
	}

	void done() {
		// Clearing the class references and the loader lets the next refresh build a new loader
		// from the directory; a loader built from the directory is closed first.
		list.each { script ->
			script.scriptClass = null
		}
		list.clear()
		if (!isSystem && libClassLoader instanceof URLClassLoader)
			libClassLoader.close()
		libClassLoader = null
	}

	/**
	 * Maps a Getl object class to the repository type name stored as typeObject in parameter maps.
	 * Checks run in order and the first match wins, and the result is null when nothing matches; a
	 * Dataset subclass, for example, gives 'RepositoryDatasets'.
	 */
	static public String ClassObject2TypeObject(Class objectClass) {
		String res = null
		if (Connection.isAssignableFrom(objectClass))
			res = 'RepositoryConnections'
		else if (Dataset.isAssignableFrom(objectClass))
			res = 'RepositoryDatasets'
		else if (Manager.isAssignableFrom(objectClass))
			res = 'RepositoryFilemanagers'
		else if (Sequence.isAssignableFrom(objectClass))
			res = 'RepositorySequences'
		else if (HistoryPointManager.isAssignableFrom(objectClass))
			res = 'RepositoryHistorypoints'
		else if (SetOfTables.isAssignableFrom(objectClass))
			res = 'RepositorySetOfTables'
		else if (MapTables.isAssignableFrom(objectClass))
			res = 'RepositoryMapTables'
		else if (MonitorRules.isAssignableFrom(objectClass))
			res = 'RepositoryMonitorRules'
		else if (ReferenceFiles.isAssignableFrom(objectClass))
			res = 'RepositoryReferenceFiles'
		else if (ReferenceVerticaTables.isAssignableFrom(objectClass))
			res = 'RepositoryReferenceVerticaTables'
		else if (Workflows.isAssignableFrom(objectClass))
			res = 'RepositoryWorkflows'

		return res
	}

	protected List<Map<String, Object>> readClassFields(String className) {
		List res = []

		Class  scriptClass = null

		try {
			// The class is initialized through the library loader; any failure is replaced by a
			// repository error saying the class is not registered.
			scriptClass = Class.forName(className, true, libClassLoader)
		}
		catch (Exception e) {
			throw new ExceptionRepository("Класс \"${className}\" не зарегистрирован в портале!")
		}

		// Needs a no-argument constructor; the fresh instance supplies the parameter defaults.
		def script = scriptClass.getDeclaredConstructor().newInstance()

		// The class's own declared fields come first, then public fields inherited from
		// superclasses whose names are not already listed.
		def fields = script.getClass().declaredFields.toList()
		// Добавим в список публичные поля класса и его суперклассов
		script.getClass().fields.each { f ->
			if (fields.find({it.name == f.name}) == null)
				fields.add(f)
		}

		fields.each { field ->
			def name = field.name

			def prop = script.hasProperty(name as String)

			// Closure-typed properties are not reported as parameters.
			if (Closure.isAssignableFrom(prop.type)) return

			def mod = prop.modifiers

			// Only public, non-static properties become parameters.
			if (Modifier.isPublic(mod) && !Modifier.isStatic(mod)) {
				def val = script[name]

				def p = [:]
				p.name = name
				p.type = prop.type
				def typeObject = ClassObject2TypeObject(prop.type)
				if (typeObject != null) p.typeObject = typeObject
				// The property's value on a fresh instance is recorded as its default only when it
				// is not null.
				if (val != null) p.defaultValue = val
				p.active = false //TODO: определить какие из параметров используются всеми командами
				res.add(p)
			}
		}

		// A switch on a Class matches subclasses, so java.sql Date and Time must come before
		// java.util.Date, which would otherwise catch them.
		def convertType = { def v ->
			def ret = null
			def cls = v.getClass()
			switch (cls) {
				case String: ret = v
					break
				case Date: ret = DateUtils.FormatDate('yyyy-MM-dd', v as Date)
					break
				case Time: ret = DateUtils.FormatDate('HH:mm:ss', v as Time)
					break
				case java.util.Date: ret = DateUtils.FormatDate('yyyy-MM-dd HH:mm:ss', v as java.util.Date)
					break
				// A Path yields its mask text, a Getl repository object yields its DSL name, and
				// anything else uses toString.
				case Path: ret = (v as Path).mask
					break
				default:
					if (v instanceof GetlRepository)
						ret = (v as GetlRepository).dslNameObject
					else
						ret = v.toString()
			}

			return ret
		}

		res.each { p ->
			if (p.value != null) p.value = convertType(p.value)
			if (p.defaultValue != null) p.defaultValue = convertType(p.defaultValue)
		}

		return res
	}

	ScriptTree getScriptTree () {
		return scriptTree
	}

	private void buildScriptTree() {
		// Each build replaces the previous tree with a new root that refers to this library.
		scriptTree = new ScriptTree(this)

		// Создание дерева скриптов
			list.collect { it.packageName }.sort(true).each { str ->
				def levels = str.split('[.]').toList()

				// Every prefix is passed to findPackageTree, shortest first. For example, "a.b.c"
				// requests "a", then "a.b", then "a.b.c", so parent levels are reached before
				// their children.
				for (int i = 0; i < levels.size(); i++) {
					def fullPath = levels.subList(0, i+1).join('.')

					scriptTree.findPackageTree(fullPath)
				}
			}

		list.each { script ->
			def packageNode = scriptTree.findPackageTree(script.packageName)

			// Script leaves carry their parameters and compressed description under their package
			// node.
			packageNode.data.add(new ScriptTree(script.className, script.scriptParams, script.descriptionByte, packageNode))
		}

		// Создание дерева документации

		documentations.collect { it.packageName }.sort(true).each { str ->
			def levels = str.split('[.]').toList()

			for (int i = 0; i < levels.size(); i++) {

				def fullPath = levels.subList(0, i+1).join('.')

				scriptTree.findPackageTree(fullPath)
			}
		}

		documentations.each { doc ->
			def packageNode = scriptTree.findPackageTree(doc.packageName)

			// Document leaves have null parameters, which sets them apart from script leaves in
			// the same package.
			packageNode.data.add(new ScriptTree(doc.className, null, doc.descriptionByte, packageNode))
		}
	}

	@Override
	String toString() {
		return name
	}

	/**
	 Спецификация скрипта в библиотеке
	 */
	public class ScriptSpec {
		/**
		 * As a non-static inner class, each spec also keeps an implicit reference to the Library
		 * that created it.
		 */
		public Library library
		public String packageName
		public String className
		private byte[] descriptionByte
		byte[] getDescriptionByte() {
			return descriptionByte
		}
		String getDescription() {
			// The text is unpacked on every call; nothing is cached.
			return StringUtils.UnGZip(descriptionByte)
		}
		public Class<Getl> scriptClass

		String getFullClassName() {
			// The full name is the dotted package plus the class name, the same key used for mask
			// matching and lookup.
			return "$packageName.$className"
		}

		public List<Map<String, Object>> scriptParams

		@Override
		String toString() {
			return fullClassName
		}
	}

	public class DocumentationSpec {
		/**
		 * A document entry has the same name fields as a script entry but no class or parameters.
		 */
		public Library library
		public String packageName
		public String className
		private byte[] descriptionByte
		byte[] getDescriptionByte() {
			return descriptionByte
		}
		String getDescription() {
			return StringUtils.UnGZip(descriptionByte)
		}

		String getFullClassName() {
			return "$packageName.$className"
		}

		@Override
		String toString() {
			return fullClassName
		}
	}

}
