/*
 * Tests WorkflowProcess: running a workflow file with variables, and stopping a running workflow.
 * Prepare writes the workflow, sets up the process and gathers its output lines through the
 * processing closure. It also creates libs/getl/classpath.jar, an empty jar whose manifest
 * Class-Path lists the locations this test loaded Getl, Groovy and JsonOutput from. The tests poll
 * with sleep until the done callback, an output line or the stop flag shows up.
 */
package ru.evdaren.portal.repository

import getl.lang.Getl
import getl.models.Workflows
import getl.models.opts.StepSpec
import groovy.json.JsonOutput
import org.junit.jupiter.api.Test

import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest

import ru.evdaren.portal.repository.engine.Repositories
import ru.evdaren.portal.repository.exceptions.ExceptionRepository
import ru.evdaren.portal.repository.sub.WorkflowProcess

import static org.junit.jupiter.api.Assertions.*

class WorkflowProcessTest {
    /** Repository with a workflow file, and libs/getl holding a jar whose class path is this build */
    private static WorkflowProcess Prepare(File root, String initCode, List<String> lines) {
        def manifest = new Manifest()
        manifest.mainAttributes.put(Attributes.Name.MANIFEST_VERSION, '1.0')
        // The manifest Class-Path must be space-separated, so the code-source locations are joined
        // with spaces.
        manifest.mainAttributes.put(Attributes.Name.CLASS_PATH, [Getl, GroovyObject, JsonOutput].collect {
            it.protectionDomain.codeSource.location.toString() }.join(' '))
        new File(root, 'libs/getl').mkdirs()
        new JarOutputStream(new FileOutputStream(new File(root, 'libs/getl/classpath.jar')), manifest).close()

        new File(root, 'rep').mkdirs()
        def rep = Repositories.CreateRepository('flows', "$root/rep", 'secret', ['dev'], 'dev', false)
        // The workflow has one step, load, whose initCode is given by each test; the model is
        // saved to load.json.
        def model = new Workflows(rep.getl, false, [:])
        def step = new StepSpec(model)
        step.stepName = 'load'
        step.initCode = initCode
        model.usedSteps.add(step)
        def file = new File(root, 'load.json')
        file.text = JsonOutput.toJson(model.exportParams())

        def proc = new WorkflowProcess(rep)
        proc.workflowName = 'load'
        proc.filePath = file.path
        proc.environment = 'dev'
        proc.directory = root.path
        // runWorkflow's initCode compares rows with the string "10", so the variables are expected
        // to reach the step as text.
        proc.variables = [rows: '10']
        // Output can arrive from another thread, so lines is updated under a lock.
        proc.processing = { Object ignored, List text -> synchronized (lines) { lines.addAll(text) } }
        return proc
    }

    @Test
    void runWorkflow() {
        def root = TestSpace.Init()
        def lines = []
        def done = false
        def proc = Prepare(root, 'assert rows == "10"', lines)
        proc.done = { done = true }
        proc.start()
        // While the workflow runs, it is listed in the repository's workflowRunning under its
        // name.
        assertSame(proc, Repositories.FindRepository('flows').workflowRunning.load)
        // Waits at most 100 × 200 ms = 20 s for the done callback.
        for (int i = 0; i < 100 && !done; i++) sleep(200)
        assertTrue(done)
        assertEquals(0, proc.exitCode)
        assertTrue('Run step "load"' in lines, lines.toString())
        assertTrue(Repositories.FindRepository('flows').workflowRunning.isEmpty())
        // After the run, the workflow file is expected to be deleted and its run recorded in the
        // history file.
        assertFalse(new File(proc.filePath).exists())
        assertEquals(['load'], proc.historyFile.rows()*.object_name)

        // A blank variable name is refused at start, and nothing is left marked as running.
        proc.variables = [' ': '1']
        assertThrows(ExceptionRepository) { proc.start() }
        assertTrue(Repositories.FindRepository('flows').workflowRunning.isEmpty())
    }

    @Test
    void stopWorkflow() {
        def root = TestSpace.Init()
        def lines = []
        // The step sleeps for a minute, so stop comes while it is still running.
        def proc = Prepare(root, 'sleep(60000)', lines)
        proc.start()
        // Waits up to 20 s for the step to start before stopping it.
        for (int i = 0; i < 100 && !('Run step "load"' in lines); i++) sleep(200)
        // stop is expected to return a non-zero value, and isStop is then polled for up to 10 s.
        assertNotEquals(0, proc.stop())
        for (int i = 0; i < 50 && !proc.isStop; i++) sleep(200)
        assertTrue('*** Stop workflow signal detected' in lines, lines.toString())
        // A second stop on a stopped workflow throws.
        assertThrows(Exception) { proc.stop() }
    }
}
