/*
 * Checks three converters between model settings and the JSON trees the UI edits: SetOfTablesProxy
 * and MapTablesProxy for tables, and Workflow for workflow steps. Each test builds a getl model,
 * reads its exportParams into the converter and checks how the tree nests. It then feeds back
 * edited node maps and writes them into a fresh model, checking which keys are kept or dropped. It
 * also checks which broken inputs raise which exceptions.
 */
package ru.evdaren.portal.repository

import getl.lang.Getl
import getl.models.MapTables
import getl.models.SetOfTables
import getl.models.Workflows
import getl.models.opts.StepSpec
import org.junit.jupiter.api.Test

import ru.evdaren.portal.repository.dto.MapTablesProxy
import ru.evdaren.portal.repository.dto.SetOfTablesProxy
import ru.evdaren.portal.repository.dto.Workflow
import ru.evdaren.portal.repository.dto.WorkflowTree
import ru.evdaren.portal.repository.exceptions.ExceptionRepository

import static org.junit.jupiter.api.Assertions.*

class ModelTreesTest {
    // One Getl instance is shared by all models in the class. Each model is built with false as
    // its second argument.
    private final Getl getl = new Getl()

    @Test
    void setOfTablesTree() {
        // The three tables form a chain orders → lines → taxes through parentDatasetName. The
        // asserts below expect only the root at the top level and each table under its parent.
        def model = new SetOfTables(getl, false, [modelConnectionName: 'db:con'])
        model.table('db:orders') { tab -> tab.attrs = [a: 1] }
        model.table('db:lines') { tab -> tab.parentDatasetName = 'db:orders'; tab.parentLinkFieldName = 'order_id' }
        model.table('db:taxes') { tab -> tab.parentDatasetName = 'db:lines' }

        def proxy = new SetOfTablesProxy(getl, model.exportParams())
        assertEquals(['db:orders'], proxy.data*.id)
        assertEquals(['db:lines'], proxy.data[0].data*.id)
        assertEquals(['db:taxes'], proxy.data[0].data[0].data*.id)
        // The proxy keeps the tables only in its tree, not in usedTables.
        assertTrue(proxy.usedTables.isEmpty())

        // The edited tree drops taxes and holds an empty map and a null attrs. Both keys are
        // expected to be gone from params afterwards.
        proxy.assignData([[sourceTableName: 'db:orders', id: 'x', map: '', data: [
                [sourceTableName: 'db:lines', parentDatasetName: 'db:orders', incrementFieldName: 'id', attrs: null]]]])
        assertFalse(proxy.data[0].params.containsKey('map'))
        assertFalse(proxy.data[0].data[0].params.containsKey('attrs'))

        // The target starts with a param named old. exportData is expected to replace all params
        // with the source model's, so old vanishes and modelConnectionName arrives. The tree is
        // flattened parent first.
        def target = new SetOfTables(getl, false, [old: 1])
        proxy.exportData(target)
        assertEquals(['db:orders', 'db:lines'], target.usedTables*.sourceTableName)
        assertEquals('id', target.usedTables[1].incrementFieldName)
        assertEquals('db:orders', target.usedTables[1].parentDatasetName)
        assertEquals('db:con', target.params.modelConnectionName)
        assertFalse(target.params.containsKey('old'))

        def orphan = new SetOfTables(getl, false, [:])
        orphan.table('db:lines') { tab -> tab.parentDatasetName = 'db:none' }
        // A table whose parent is not in the set makes the proxy constructor throw.
        assertThrows(ExceptionRepository) { new SetOfTablesProxy(getl, orphan.exportParams()) }
    }

    @Test
    void mapTablesTree() {
        def model = new MapTables(getl, false, [:])
        model.mapTable('src:orders') { tab -> tab.destinationName = 'dst:orders' }
        model.mapTable('src:lines') { tab -> tab.destinationName = 'dst:lines'; tab.parentDatasetName = 'src:orders' }
        model.mapTable('src:taxes') { tab -> tab.destinationName = 'dst:taxes'; tab.parentDatasetName = 'src:lines' }

        // Map tables nest by parentDatasetName just as sets of tables do.
        def proxy = new MapTablesProxy(getl, model.exportParams())
        assertEquals(['src:orders'], proxy.data*.id)
        assertEquals(['src:lines'], proxy.data[0].data*.id)
        assertEquals(['src:taxes'], proxy.data[0].data[0].data*.id)

        // Unlike the set of tables, a null attrs is kept here while the empty map is dropped. The
        // single edited node replaces the whole tree, so only orders is exported.
        proxy.assignData([[sourceName: 'src:orders', destinationName: 'dst:all', map: '', attrs: null]])
        assertFalse(proxy.data[0].params.containsKey('map'))
        assertTrue(proxy.data[0].params.containsKey('attrs'))

        def target = new MapTables(getl, false, [:])
        proxy.exportData(target)
        assertEquals(['src:orders'], target.usedMapping*.sourceName)
        assertEquals('dst:all', target.usedMapping[0].destinationName)
    }

    @Test
    void workflowTree() {
        def model = new Workflows(getl, false, [:])
        // The step carries one script and a nested ERROR step. This is enough to see how both
        // kinds of children are ordered in the tree.
        def step = new StepSpec(model)
        step.stepName = 'load'
        step.operation = 'EXECUTE'
        step.countThreads = 2
        step.scripts = [[className: 'org.demo.Load', params: [[name: 'table', value: 'sales']]]]
        def onError = new StepSpec(model)
        onError.stepName = 'alert'
        onError.operation = 'ERROR'
        step.nested = [onError]
        model.usedSteps.add(step)

        def workflow = new Workflow(getl, model.exportParams())
        def load = workflow.tree.data[0]
        assertEquals(['load', WorkflowTree.Types.EXECUTE, 2], [load.name, load.type, load.countThreads])
        // Script nodes come before nested step nodes under their step.
        assertEquals([WorkflowTree.Types.SCRIPT, WorkflowTree.Types.ERROR], load.data*.type)
        assertEquals('org.demo.Load', load.data[0].scriptClassName)

        // countThreads arrives as text. A blank value is expected to become null and '4' the
        // number 4. Script params pass through as given.
        workflow.assignTree([data: [[type: 'EXECUTE', name: 'load', countThreads: ' ', condition: 'true', data: [
                [type: 'SCRIPT', scriptClassName: 'org.demo.Load', scriptParams: [[name: 'rows', value: '10']]],
                [type: 'EXECUTE', name: 'report', countThreads: '4', initCode: 'x = 1']]]]])
        workflow.exportToSteps()
        def steps = workflow.usedSteps
        assertEquals(['load'], steps*.stepName)
        assertNull(steps[0].countThreads)
        assertEquals('true', steps[0].condition)
        assertEquals([[className: 'org.demo.Load', params: [[name: 'rows', value: '10']]]], steps[0].scripts)
        assertEquals(['report'], steps[0].nested*.stepName)
        assertEquals(4, steps[0].nested[0].countThreads)

        // An unknown node type and a non-numeric countThreads are each expected to fail with the
        // named exception.
        assertThrows(IllegalArgumentException) { workflow.assignTree([data: [[type: 'UNKNOWN']]]) }
        assertThrows(NumberFormatException) { workflow.assignTree([data: [[type: 'EXECUTE', countThreads: 'x']]]) }
    }
}
