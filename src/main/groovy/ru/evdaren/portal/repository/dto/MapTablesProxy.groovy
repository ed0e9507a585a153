/*
 * Turns a Getl MapTables model into an editable tree of MapTableSpecProxy nodes and writes such a
 * tree back into a model. The constructor loads the model's flat usedMapping into the tree and
 * then empties usedMapping, so data holds the mapping from then on. assignData rebuilds the tree
 * from plain nested maps. exportData copies params and every node, parents before their children,
 * into another MapTables model.
 */
package ru.evdaren.portal.repository.dto

import com.fasterxml.jackson.annotation.JsonIgnore

import getl.lang.Getl
import getl.models.MapTables
import getl.models.opts.MapTableSpec
import getl.utils.MapUtils

import ru.evdaren.portal.repository.exceptions.ExceptionRepository

class MapTablesProxy extends MapTables {
    MapTablesProxy (Getl getl, Map usedParams) {
        super (getl, false, usedParams)
        dslCreator = ownerObject as Getl
        importData()
    }

    private final List<MapTableSpecProxy> data = []
    List<MapTableSpecProxy> getData() {
        return data
    }

    /**
     * Keeps the same list instance; a null value leaves it empty.
     */
    void setData(List<MapTableSpecProxy> value) {
        data.clear()
        if (value != null) data.addAll(value)
    }

    void assignData(List<Map> value) {
        List<MapTableSpecProxy> list = []
        value?.each {node ->
            assignChildData(list, node)
        }
        // The new list is built in full first, so an exception during conversion leaves the
        // current data untouched.
        data.clear()
        data.addAll(list)
    }

    private void assignChildData(List<MapTableSpecProxy> list, Map node) {
        // Переносим sourceName в datasetName
        node.datasetName = node.sourceName
        // Удаляем лишние
        node.remove('id')
        node.remove('parent')
        node.remove('index')
        node.remove('sourceName')
        // Children are taken out before the spec is built, so nested maps never become node
        // params; they are converted afterwards into spec.data.
        List childNodes = node.remove('data') as List

        // Удяляем пустые значения, NULL оставляем
        MapUtils.RemoveKeys(node) { k, v ->
            (v instanceof String && v.length() == 0) || (v instanceof GString && v.length() == 0)
        }

        def spec = new MapTableSpecProxy(this, node)
        list.add(spec)

        childNodes?.each {childNode ->
            assignChildData(spec.data, childNode)
        }
    }

    @JsonIgnore
    @Override
    List<MapTableSpec> getUsedMapping() {
        return super.getUsedMapping()
    }

    // Импортируем структуру моделей
    private void importData() {
        // Top-level specs go in first so that children in the second pass can find their parent;
        // every added node is kept in nodes, so a parent is found at any depth.
        usedMapping.findAll {node ->
            node.parentDatasetName == null
        }.each {spec ->
            data.add(new MapTableSpecProxy(this, false, spec.params))
        }
        List<MapTableSpecProxy> nodes = new ArrayList<MapTableSpecProxy>(data)
        usedMapping.findAll {node ->
            node.parentDatasetName != null
        }.each {spec ->
            def parentNode = nodes.find { node ->
                node.sourceName == spec.parentDatasetName
            }
            if (parentNode == null)
                throw new ExceptionRepository("Not found parent dataset \"${spec.parentDatasetName}\" for dataset \"${spec.sourceName}\"!")
            def childNode = new MapTableSpecProxy(this, false, spec.params)
            parentNode.data.add(childNode)
            nodes.add(childNode)

        }
        usedMapping.clear()
    }


    void exportData(MapTables model) {
        // переносим все атрибуты
        model.usedMapping.clear()
        // Drops model keys absent here, then copies the rest; e.g. model {a, b} and this {b, c}
        // give model {b, c}.
        MapUtils.RemoveKeys(model.params, model.params.keySet().toList() - params.keySet().toList())
        model.params.putAll(MapUtils.Copy(params, ['data', 'usedMapping']))

        // рекурсивно переносим все описания
        data.each { node ->
            exportDataNode(model, node)
        }
    }

    private exportDataNode(MapTables model, MapTableSpecProxy node) {
        model.mapTable(node.sourceName) { tab ->
            if (node.destinationName != null)
                tab.destinationName = node.destinationName
            if (node.map != null)
                tab.map = node.map
            if (node.scripts != null)
                tab.scripts = node.scripts
            if (node.attrs != null)
                tab.attrs = node.attrs
            if (node.objectVars != null)
                tab.objectVars = node.objectVars

            // Copied even when null, unlike the guarded fields above, so a null clears the target
            // value.
            tab.parentDatasetName = node.parentDatasetName
            tab.parentLinkFieldName = node.parentLinkFieldName
            tab.incrementFieldName = node.incrementFieldName
            tab.listPartitions = node.listPartitions
            tab.partitionsDatasetName = node.partitionsDatasetName
        }

        node.data.each { childNode ->
            exportDataNode(model, childNode)
        }
    }

}
