/*
 * Holds a workflow as a JSON tree for the UI. The root node has the top-level steps as children; a
 * step node (EXECUTE or ERROR) has one SCRIPT child per script, followed by its nested steps.
 * ImportFromWorkflow builds the tree from the steps of a model, and ExportToWorkflow rewrites the
 * steps of a model from a tree, so one is the inverse of the other.
 */
package ru.evdaren.portal.repository.dto

import com.fasterxml.jackson.annotation.JsonIgnore

import getl.models.Workflows
import getl.models.opts.StepSpec

import ru.evdaren.portal.repository.exceptions.ExceptionRepository

/**
 * Дерево рабочего процесса для json
 */
class WorkflowTree {
    /** Типы узлов: корень, шаг, шаг при ошибке, скрипт */
    static enum Types { ROOT, EXECUTE, ERROR, SCRIPT }

    String name //Наименование шага
    Types type
    Integer countThreads
    String condition
    String initCode
    String finalCode
    String scriptClassName
    List scriptParams
    List<WorkflowTree> data = [] //подчиненные узлы

    /**
     * Kept out of the JSON so that serializing a child does not loop back through its parent.
     */
    @JsonIgnore
    WorkflowTree parent

    /**
     * Создать корень дерева
     */
    static WorkflowTree CreateTree() {
        return new WorkflowTree(type: Types.ROOT)
    }

    /**
     * Добавить дочерний узел
     * @param childType тип узла
     * @return новый узел
     */
    WorkflowTree createChild(Types childType) {
        def res = new WorkflowTree(type: childType, parent: this)
        data.add(res)
        return res
    }

    /**
     * Построить дерево по шагам модели
     * @param workflow модель рабочего процесса
     * @return корень дерева
     */
    static WorkflowTree ImportFromWorkflow(Workflows workflow) {
        def root = CreateTree()
        workflow.usedSteps.each { step -> ImportStep(root, step) }
        return root
    }

    /**
     * Добавить узел шага, его скрипты и вложенные шаги
     */
    private static void ImportStep(WorkflowTree parentNode, StepSpec step) {
        // A step without an operation is taken as EXECUTE.
        def node = parentNode.createChild(Types.valueOf(step.operation ?: Types.EXECUTE.name()))
        node.name = step.stepName
        node.countThreads = step.countThreads
        node.condition = step.condition
        node.initCode = step.initCode
        node.finalCode = step.finalCode

        // Script nodes show the class name as their name; it is not stored in the step.
        step.scripts?.each { script ->
            def scriptNode = node.createChild(Types.SCRIPT)
            scriptNode.name = script.className as String
            scriptNode.scriptClassName = script.className as String
            scriptNode.scriptParams = CopyList(script.params as List)
        }

        step.nested.each { child -> ImportStep(node, child) }
    }

    /**
     * Переписать шаги модели по дереву
     * @param tree корень дерева
     * @param workflow модель рабочего процесса
     */
    static void ExportToWorkflow(WorkflowTree tree, Workflows workflow) {
        // Steps are built into a temporary list, so a bad node leaves the model unchanged.
        List<StepSpec> steps = []
        tree.data.each { node -> steps.add(ExportStep(workflow, node)) }

        workflow.usedSteps.clear()
        workflow.usedSteps.addAll(steps)
    }

    /**
     * Создать шаг по узлу дерева вместе со скриптами и вложенными шагами
     */
    private static StepSpec ExportStep(Workflows workflow, WorkflowTree node) {
        if (!(node.type in [Types.EXECUTE, Types.ERROR]))
            throw new ExceptionRepository("Node \"${node.name}\" of type ${node.type} can not be a workflow step!")

        def step = new StepSpec(workflow)
        step.stepName = node.name
        step.operation = node.type.name()
        step.countThreads = node.countThreads
        step.condition = node.condition
        step.initCode = node.initCode
        step.finalCode = node.finalCode

        List<Map<String, Object>> scripts = []
        node.data.each { child ->
            if (child.type == Types.SCRIPT)
                scripts.add([className: child.scriptClassName, params: CopyList(child.scriptParams) ?: []] as Map<String, Object>)
            else
                step.nested.add(ExportStep(workflow, child))
        }
        // A step without scripts keeps no scripts key.
        if (!scripts.isEmpty()) step.scripts = scripts

        return step
    }

    /**
     * Copies each map of the list, so the tree and the model do not share parameter maps.
     */
    private static List CopyList(List list) {
        return list?.collect { (it instanceof Map) ? new LinkedHashMap(it as Map) : it }
    }

    @Override
    String toString() {
        return name
    }
}
