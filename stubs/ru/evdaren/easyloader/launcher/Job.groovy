/*
 * Stand-in for the loader program's main class ru.evdaren.easyloader.launcher.Job, written from
 * this project's callers (WorkflowProcess starts it as a child Java process). It reads the
 * key=value arguments, opens the repository they point at for the given environment, takes the
 * named workflow (from workflowfile when given), runs its steps in order, printing each one,
 * writes a history row per step to savingStoryDataset and ends with exit code 0, or 1 on an error.
 */
package ru.evdaren.easyloader.launcher

import getl.csv.CSVDataset
import getl.lang.Getl
import getl.lang.sub.RepositoryObjects
import getl.models.Workflows
import getl.models.opts.StepSpec
import getl.utils.Logs
import getl.utils.StringUtils
import groovy.json.JsonSlurper

class Job {
    static void main(String[] args) {
        Map<String, String> params = [:]
        Map<String, Object> vars = [:]
        args.each { arg ->
            def i = arg.indexOf('=')
            if (i <= 0) return
            def key = arg.substring(0, i)
            if (key.startsWith('vars.')) vars.put(key.substring(5), arg.substring(i + 1))
            else params.put(key, arg.substring(i + 1))
        }
        System.exit(new Job().run(params, vars))
    }

    private final Getl getl = new Getl()
    private CSVDataset history

    /** Run the workflow, return the exit code */
    Integer run(Map<String, String> params, Map<String, Object> vars) {
        def name = params.workflow
        try {
            if (params.'getlprop.logging.logConsoleLevel' != null)
                getl.logging.logConsoleLevel = Logs.StrToLevel(params.'getlprop.logging.logConsoleLevel')
            def storage = getl.repositoryStorageManager
            storage.environment = params.environment ?: 'dev'
            def key = params.'getlprop.repository.encryptKey'
            if (key != null && key.matches('[#].+[#]'))
                storage.storagePassword = StringUtils.Decrypt(key.substring(1, key.length() - 1), new String(RepositoryObjects._storage_key))
            if (params.'getlprop.repository.path' != null) {
                storage.storagePath = params.'getlprop.repository.path'
                storage.loadRepository()
            }
            if (params.'getlprop.repository.savingStoryDataset' != null) {
                history = new CSVDataset(fileName: params.'getlprop.repository.savingStoryDataset', field: storage.savingStoryFields)
                history.fieldDelimiter = ','
            }

            Workflows workflow
            def file = (params.workflowfile != null) ? new File(params.workflowfile) : null
            if (file?.exists()) {
                workflow = new Workflows()
                workflow.importParams(new JsonSlurper().parse(file, 'utf-8') as Map)
            } else {
                workflow = getl.repositoryObjects('RepositoryWorkflows').find(name) as Workflows
            }
            if (workflow == null) throw new IllegalArgumentException("Workflow \"$name\" not found!")

            println "Start workflow \"$name\" in environment \"${storage.environment}\""
            runSteps(workflow.usedSteps, vars)
            println "Workflow \"$name\" finished"
            return 0
        }
        catch (Throwable e) {
            System.err.println("Workflow \"$name\" failed: $e")
            return 1
        }
    }

    /** Run the steps of the operation; on an error run the error steps of the failed one and rethrow */
    private void runSteps(List<StepSpec> steps, Map<String, Object> vars, String operation = 'EXECUTE') {
        steps?.findAll { (it.operation ?: 'EXECUTE') == operation }?.each { step ->
            def shell = new GroovyShell(new Binding(vars))
            if (step.condition != null && !shell.evaluate(step.condition)) {
                println "Skip step \"${step.stepName}\""
                return
            }
            println "Run step \"${step.stepName}\""
            try {
                if (step.initCode != null) shell.evaluate(step.initCode)
                step.scripts?.each { script -> runScript(script as Map, vars) }
                if (step.finalCode != null) shell.evaluate(step.finalCode)
                history?.appendRow([object_name: step.stepName, event_time: new Date(), status: 'COMPLETE'])
            }
            catch (Throwable e) {
                history?.appendRow([object_name: step.stepName, event_time: new Date(), status: 'ERROR'])
                println "Error in step \"${step.stepName}\": ${e.message}"
                runSteps(step.nested, vars, 'ERROR')
                throw e
            }
            runSteps(step.nested, vars)
        }
    }

    /** Run script class with its parameters */
    private void runScript(Map script, Map<String, Object> vars) {
        println "Run script \"${script.className}\""
        def obj = Class.forName(script.className as String).getDeclaredConstructor().newInstance() as Getl
        Map<String, Object> values = [:]
        (script.params as List<Map>)?.each { p ->
            def value = p.value
            def type = obj.metaClass.getMetaProperty(p.name as String)?.type
            if (value instanceof String && type != null && type != String && type != Object) value = (value as String).asType(type)
            values.put(p.name as String, value)
        }
        getl.callScript(obj, values)
    }
}
