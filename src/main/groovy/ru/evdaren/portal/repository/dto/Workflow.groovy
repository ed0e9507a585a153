/*
 * Wraps a getl workflow model with an editable analysis tree. The constructor builds the tree from
 * the model's existing steps. assignTree replaces it with a tree built recursively from a nested
 * Map, and exportToSteps writes the tree back into the steps. Edits to the tree field reach the
 * steps only after exportToSteps is called.
 */
package ru.evdaren.portal.repository.dto

import getl.lang.Getl
import getl.models.Workflows

/**
 * Рабочий процесс
 */
class Workflow extends Workflows {
    /**
     * Дерево анализа
     */
    WorkflowTree tree

    Workflow(Getl getl, Map usedParams) {
        super(getl, false, usedParams)
        this.dslCreator = (ownerObject as Getl)
        // Built after the super constructor so the tree mirrors steps already present.
        importFromSteps()
    }

    /**
     * Заполняем дерево анализа/Трансформации из Map
     * @param map
     */
    void assignTree(Map<String, Object> map) {
        // Starts from a fresh root, discarding any previous tree.
        tree = WorkflowTree.CreateTree()
        ImportTreeNode(tree, map)
    }

    /**
     * Заполнение ноды (узла дерева) значениями
     * @param startTree
     * @param map
     */
    static void ImportTreeNode(WorkflowTree startTree, Map<String, Object> map) {
        // An empty map leaves the node with its defaults.
        if (map.isEmpty()) return

        startTree.name = map.name as String
        // Blank values are skipped; "4" becomes 4, while a non-numeric string throws.
        if (map.countThreads != null && (map.countThreads as String).trim().length() > 0)
            startTree.countThreads = Integer.valueOf(map.countThreads as String)
        if (map.condition != null && (map.condition as String).trim().length() > 0)
            startTree.condition = map.condition as String
        if (map.initCode != null && (map.initCode as String).trim().length() > 0)
            startTree.initCode = map.initCode as String
        if (map.finalCode != null && (map.finalCode as String).trim().length() > 0)
            startTree.finalCode = map.finalCode as String
        // Copied even when blank, unlike the string fields above.
        if (map.scriptClassName != null)
            startTree.scriptClassName = map.scriptClassName as String
        if (map.scriptParams != null &&  !(map.scriptParams as List).isEmpty()) {
            startTree.scriptParams = map.scriptParams as List
        }

        (map.data as List)?.each { child ->
            def childTree = startTree.createChild(WorkflowTree.Types.valueOf(child.type as String))
            ImportTreeNode(childTree, child)
        }
    }

    /**
     * From set of steps create tree
     */
    void importFromSteps() {
        this.tree = WorkflowTree.ImportFromWorkflow(this)
    }

    void exportToSteps() {
        WorkflowTree.ExportToWorkflow(tree, this)
    }
}
