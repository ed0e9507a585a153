/*
 * Wraps a SetOfTables model so that its flat list of table specs becomes a tree of
 * SetOfTableSpecProxy nodes in data, and can be turned back into a flat list. The constructor
 * splits the inherited usedTables into root nodes and children attached to their parents, then empties
 * usedTables so the tree is the only copy. assignData rebuilds the tree from nested maps, and
 * exportData writes params and every node, depth first, into another SetOfTables.
 */
package ru.evdaren.portal.repository.dto

import com.fasterxml.jackson.annotation.JsonIgnore

import getl.lang.Getl
import getl.models.SetOfTables
import getl.models.opts.TableSpec
import getl.utils.MapUtils

import ru.evdaren.portal.repository.exceptions.ExceptionRepository

/**
 * Класс позволяет экспортировать и импортировать {@code SetOfTables} в объект {@code SetOfTablesProxy}.
 *
 * @see SetOfTables
 */
class SetOfTablesProxy extends SetOfTables {

    /**
     * Конструктор класса
     *
     * @param ownerGetl {@code Getl} владелец модели, ссылка на который попадет в поле - владелец объекта
     * @param usedParams {@code Map<String, Object>} параметры модели
     */
    SetOfTablesProxy(Getl ownerGetl, Map usedParams) {
        super(ownerGetl, false, usedParams)
        dslCreator = ownerObject as Getl

        importData()
    }

    private final List<SetOfTableSpecProxy> data = []
    List<SetOfTableSpecProxy> getData() {
        return data
    }

    void setData(List<SetOfTableSpecProxy> value) {
        // The final list is refilled rather than replaced, and a null value just leaves it empty.
        data.clear()
        if (value != null) {
            data.addAll(value)
        }
    }

    void assignData(List<Map> value) {
        // Nodes are built into a temporary list, so if any node conversion throws, the current
        // data is left unchanged.
        List list = []
        value?.each { node -> assignChildData(list, node) }

        data.clear()
        data.addAll(list)
    }

    /**
     * Создать узел из описания и рекурсивно добавить его дочерние узлы
     */
    private void assignChildData(List<SetOfTableSpecProxy> list, Map node) {
        // The incoming map is changed in place: sourceTableName becomes datasetName, and the id,
        // parent and index keys are dropped.
        node.datasetName = node.sourceTableName
        node.remove('id')
        node.remove('parent')
        node.remove('index')
        node.remove('sourceTableName')
        // Child maps are removed before the spec is built, then converted recursively into the new
        // spec's own data list.
        def childNodes = node.remove('data') as List
        // Null and empty-string values are removed, so a map with map set to '' and attrs set to
        // null loses both keys.
        MapUtils.RemoveKeys(node) { k, v ->
            return (v == null || (v instanceof String && v.length() == 0) || (v instanceof GString && v.length() == 0))
        }
        def spec = new SetOfTableSpecProxy(this, node)
        list.add(spec)

        childNodes?.each { childNode -> assignChildData(spec.data, childNode) }
    }

    @Override
    @JsonIgnore
    List<TableSpec> getUsedTables() {
        return super.getUsedTables()
    }

    private void importData() {
        // Roots are added first so that children can find them; every added node is kept in nodes,
        // so a child whose parent is not found among them raises ExceptionRepository.
        usedTables.findAll { it.parentDatasetName == null }
                    .each { spec ->
                        data.add(new SetOfTableSpecProxy(this, false, spec.params))
                    }
        List<SetOfTableSpecProxy> nodes = new ArrayList<SetOfTableSpecProxy>(data)
        usedTables.findAll { it.parentDatasetName != null }
                    .each { spec ->
                        def parentNode = nodes.find { it.sourceTableName == spec.parentDatasetName }
                        if (parentNode == null)
                            throw new ExceptionRepository("Not found parent dataset \"${spec.parentDatasetName}\" for dataset \"${spec.sourceTableName}\"!")

                        def childNode = new SetOfTableSpecProxy(this, false, spec.params)
                        parentNode.data.add(childNode)
                        nodes.add(childNode)
                    }

        usedTables.clear()
    }

    /**
     * Выгрузить параметры и таблицы в указанную модель
     *
     * @param model модель-приемник
     */
    void exportData(SetOfTables model) {
        model.usedTables.clear()

        // Keys in model params that are absent here are removed: if the model has a and b and this
        // proxy has b and c, then a is removed.
        MapUtils.RemoveKeys(model.params, model.params.keySet().toList() - params.keySet().toList())

        model.params.putAll(MapUtils.Copy(params, ['data', 'usedTables']))

        data.each { node -> exportDataNode(model, node) }
    }

    /**
     * Выгрузить узел и рекурсивно его дочерние узлы в модель
     */
    private Object exportDataNode(SetOfTables model, SetOfTableSpecProxy node) {
        // The map, scripts, attrs and objectVars values are copied only when they are non-null,
        // while the other fields are always assigned, null included.
        model.table(node.sourceTableName) { tab ->
            if (node.map != null)
                tab.map = node.map
            if (node.scripts != null)
                tab.scripts = node.scripts
            if (node.attrs != null)
                tab.attrs = node.attrs
            if (node.objectVars != null)
                tab.objectVars = node.objectVars
            tab.parentDatasetName = node.parentDatasetName
            tab.parentLinkFieldName = node.parentLinkFieldName
            tab.incrementFieldName = node.incrementFieldName
            tab.listPartitions = node.listPartitions
            tab.partitionsDatasetName = node.partitionsDatasetName
        }

        // Each parent table is registered before its children, and the method returns node.data.
        return node.data.each { childNode -> exportDataNode(model, childNode) }
    }
}
