/*
 * Runs a workflow as a separate Java process, relays its console output to a client and cleans up
 * after it exits. start() registers the instance in the repository's running map, builds a command
 * line from Java settings, properties, class path and workflow variables, then starts the process.
 * A background Executor then calls doMonitoringCode on each tick. Each tick drains the process
 * readers into buffers and passes batches of lines to the processing closure. When the process
 * exits, the monitor stops itself, sends the remaining output with any collected errors, deletes
 * the workflow file, runs done and unregisters the workflow; stop() kills the process and returns
 * its exit code.
 */
package ru.evdaren.portal.repository.sub

import getl.csv.CSVDataset
import getl.lang.Getl
import getl.proc.Executor
import getl.utils.FileUtils
import groovy.transform.CompileStatic

import java.util.concurrent.ConcurrentLinkedDeque
import java.util.logging.Level

import ru.evdaren.portal.repository.engine.Repositories
import ru.evdaren.portal.repository.engine.Repository
import ru.evdaren.portal.repository.exceptions.ExceptionRepository

/**
 * Workflow process class
 */
class WorkflowProcess {
    private Repository repository
    WorkflowProcess(Repository repository) {
        this.repository = repository
        // A temporary CSV dataset with the storage manager's story fields; its path is passed to
        // the child process as savingStoryDataset.
        historyFile = getl.csvTemp {
            field = getl.repositoryStorageManager.savingStoryFields
            fieldDelimiter = ','; header = true; escaped = false; codePage = 'utf-8'; autoSchema = false
        }
    }

    /** Getl instance for repository */
    Getl getGetl() { return repository.getl }

    /** Workflow name */
    public String workflowName
    /** Full file name with workflow in JSON format */
    public String filePath
    /** Workflow environment */
    public String environment
    /** Mode unit testing */
    public Boolean unitTest
    /** Log level */
    public Level logLevel
    /** Working directory */
    public String directory
    /** Workflow variables */
    public Map<String, String> variables
    /** Root java process */
    public Process process
    /** Process send console code */
    public Closure processing
    /** Process done code */
    public Closure done
    /** Java exit code */
    public Integer exitCode
    /** Executor with monitoring code */
    private final Executor execProc = new Executor(waitTime: 350, logErrors: true)
    /** Workflow is stopped */
    private Boolean isStop = false
    /** Return is stopped */
    Boolean getIsStop() { return isStop }
    /** Console lines */
    private BufferedReader consoleReader
    /** Errors lines */
    private BufferedReader errorReader
    /** Saving story CSV dataset */
    public CSVDataset historyFile
    /** Lines from console output */
    private final ConcurrentLinkedDeque consoleBuffer = new ConcurrentLinkedDeque()
    /** Lines with error */
    private final LinkedList errorsBuffer = new LinkedList()
    /** Monitoring console output lines for Workflow */
    private Closure monitoringCode = { doMonitoringCode() }

    /** Processing stop Workflow */
    @CompileStatic
    private void doMonitoringCode() {
        // Ticks that arrive after shutdown return here and do nothing.
        if (isStop) return

        /* Read lines from console and error buffer */
        readLines()

        /* Send read console lines to client */
        doSendLineCode()

        /* Check process is alive */
        if (!process.isAlive()) {
            // Set before the final send so doSendLineCode appends the collected error lines; the
            // output left after the read above is read first.
            isStop = true
            execProc.stopBackground()
            readLines()
            doSendLineCode()
            consoleReader.close(); consoleReader = null
            errorReader.close(); errorReader = null
            exitCode = process.exitValue()
            getl.logInfo("Stop workflow \"$workflowName\"")
            // Uses the same lock that start() takes when it registers the workflow.
            synchronized (repository.workflowRunning) {
                new File(filePath).delete()
                if (done != null) {
                    Executor.RunIgnoreErrors {
                        // While done runs, stop() does not throw "already stopped" even though the
                        // process is dead; any error raised by done is ignored.
                        isExecuteDone = true
                        try {
                            done.call()
                        }
                        finally {
                            isExecuteDone = false
                        }
                    }
                }
                repository.workflowRunning.remove(workflowName)
            }
        }
    }
    /** Is execute user done code */
    private Boolean isExecuteDone = false

    /** Send lines from console to java process */
    private Closure sendLinesCode = { doSendLineCode() }
    /** Code for sending console output to client */
    @CompileStatic
    private void doSendLineCode() {
        String line = null
        def lines = new ArrayList()
        // poll returns null once the deque is empty, so this sends every line buffered so far as
        // one batch.
        while ((line = consoleBuffer.poll()) != null) lines.add(line)
        if (isStop && !errorsBuffer.isEmpty()) {
            lines.add("")
            lines.add("### Workflow found errors:")
            lines.addAll(errorsBuffer)
        }
        // The processing closure receives null followed by the batch of lines.
        if (!lines.isEmpty()) processing.call(null, lines)
    }

    /** Start process */
    @CompileStatic
    void start() {
        // Registration happens before launch, and every exit path below removes it again.
        synchronized (repository.workflowRunning) {
            repository.workflowRunning.put(workflowName, this)
        }

        try {
            getl.logInfo("Start workflow $workflowName with environment \"$environment\" in directory \"$directory\"")
            StringBuilder sb = new StringBuilder()

            //noinspection GroovyAssignabilityCheck
            sb << "\"" << FileUtils.ConvertToDefaultOSPath("${Repositories.javaHome}/bin/${Repositories.javaProgram}") << "\""
            if (Repositories.javaConfig != null) sb << " " << Repositories.javaConfig
            sb << " -Dconsole.encoding=UTF-8 -Dfile.encoding=UTF-8"

            /* Adds global repository options */
            Repositories.globalProperties.sort().each { name, value ->
                if (name in repository.listNeedEnvironments)
                    // Only global properties listed in listNeedEnvironments are passed. The name is
                    // uppercased, and backslashes and quotes in the value are escaped so it survives
                    // argument parsing as one token, e.g. C:\a"b becomes C:\\a\"b.
                    sb << " \"-D${name.toUpperCase()}=${value.replace('\\', '\\\\').replace('"', '\\"')}\""
            }

            /* Adds repository options */
            repository.repositoryProperties().sort().each { name, value ->
                sb << " \"-D${name.toUpperCase()}=${value.replace('\\', '\\\\').replace('"', '\\"')}\""
            }

            /* Adds libraries to class path */
            List libs = []
            Repositories.systemLibraries.each { libName ->
                libs.add(FileUtils.ConvertToUnixPath("${Repositories.librariesPath}/$libName/*"))
            }

            Repositories.packages.each { packageName, lib ->
                if (lib.isSystem || packageName.toLowerCase() in repository.listNeedLibraries)
                    // A package is included if it is a system package or if its lowercased name is
                    // listed in listNeedLibraries.
                    libs.add(FileUtils.ConvertToUnixPath(lib.fullFilePath()) + "/*")
            }
            sb << " -cp \"" << libs.join(File.pathSeparator) << "\""

            sb << ' ru.evdaren.easyloader.launcher.Job'
            /* Set environment */
            sb << " environment=$environment"
            sb << " getl_verbose_mode=true"
            if (unitTest) sb << " unittest=true"
            // The repository path and encrypted password are added only when the working directory has
            // no getl-properties.conf of its own.
            if (!FileUtils.ExistsFile("$directory/getl-properties.conf")) {
                getl.repositoryStorageManager {
                    sb << " \"getlprop.repository.path=${FileUtils.ConvertToUnixPath(storagePath)}\""
                    sb << " \"getlprop.repository.encryptKey=${Repositories.EncryptRepositoryPassword(storagePassword)}\""
                }
            }
            sb << " \"getlprop.logging.printErrorToConsole=true\""

            if (logLevel != null) {
                sb << " \"getlprop.logging.logConsoleLevel=${logLevel.name}\""
            }

            FileUtils.ValidFilePath(historyFile.fullFileName())
            sb << " \"getlprop.repository.savingStoryDataset=${FileUtils.ConvertToUnixPath(historyFile.fullFileName())}\""

            sb << " \"workflow=$workflowName\" \"workflowfile=${FileUtils.ConvertToUnixPath(filePath)}\""

            if (variables != null)
                variables.each { varName, varValue ->
                    // Besides one leading '#', a name may hold no space, '=', '/', '\', '.', '#' or quote.
                    if (varName.length() == 0 || varName.matches('#?+.*([ ]|[=]|[/]|[\\\\]|[.]|[#]|["]).*|[#]'))
                        throw new ExceptionRepository("Invalid variable name \"$varName\"")

                    // A name starting with '#' becomes a raw argument without the leading '#' (e.g.
                    // "#mode" gives mode=value). Every other name is prefixed with "vars.".
                    if (varName[0] == '#')
                        sb << " \"${varName.substring(1)}=${varValue.replace('\\', '\\\\').replace('"', '\\"')}\""
                    else
                        sb << " \"vars.$varName=${varValue.replace('\\', '\\\\').replace('"', '\\"')}\""
                }

            String cmdLine = sb.toString()
            getl.logFinest("Running command $cmdLine")
            // Splits the assembled string into separate arguments, so the quoted parts built above
            // stay whole.
            List cmdArgs = FileUtils.ParseArguments(cmdLine)
            getl.logInfo("Start workflow \"$workflowName\" with arguments: $cmdArgs")

            def pb = new ProcessBuilder(cmdArgs)
            pb.directory(new File(directory))
            process = pb.start()
        }
        catch (Throwable e) {
            synchronized (repository.workflowRunning) {
                repository.workflowRunning.remove(workflowName)
            }
            throw e
        }

        // Decodes output as UTF-8, matching the console.encoding passed to the child process.
        consoleReader = new BufferedReader(new InputStreamReader(process.inputStream, 'utf-8'))
        errorReader = new BufferedReader(new InputStreamReader(process.errorStream, 'utf-8'))

        /* If the process is unexpectedly terminated, we immediately send lines from buffers and
           clear the list of running workflows. */
        if (!process.alive) {
            // If the process died at once, its ready output and errors are sent and it is
            // unregistered without starting the monitor. On this path done is not called.
            try {
                isStop = true
                exitCode = process.waitFor()
                readLines()
                sendLinesCode.call()
            }
            finally {
                consoleReader.close()
                errorReader.close()
                synchronized (repository.workflowRunning) {
                    repository.workflowRunning.remove(this.workflowName)
                }
            }
            return
        }

        /* Run monitoring process */
        execProc.dslCreator = getl
        // From here, the executor (waitTime 350) repeatedly runs the monitoring closure until
        // stopBackground is called.
        execProc.startBackground(monitoringCode)
    }

    /** Read lines from java process */
    @CompileStatic
    private void readLines() {
        // Holds the lock that stop() also takes, so its stop marker is not added while lines are
        // being read. Lines are read only while a reader reports ready, so a tick does not wait on
        // an idle process.
        synchronized (consoleBuffer) {
            String consoleLine = null
            while (consoleReader.ready() && (consoleLine = consoleReader.readLine()) != null) {
                consoleBuffer.addLast(consoleLine)
            }

            String errorLine = null
            while (errorReader.ready() && (errorLine = errorReader.readLine()) != null) {
                errorsBuffer.add(errorLine)
            }
        }
    }

    /** Stop process */
    Integer stop() {
        synchronized (consoleBuffer) {
            // Throws only when the process is dead and the done code is not currently running.
            if (!process.alive && !isExecuteDone) throw new ExceptionRepository("Workflow \"$workflowName\" already stopped!")
            getl.logWarn("Terminate workflow \"$workflowName\"")
            // The marker line is delivered to the client on the next monitoring tick.
            consoleBuffer.addLast("*** Stop workflow signal detected")
            process.destroy()
            // waitFor blocks until the process exits and returns its exit code. The monitor then
            // sees the dead process and performs the cleanup.
            return process.waitFor()
        }
    }
}
