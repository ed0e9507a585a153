/*
 * Turns a table spec of a datasets model into a JSON tree node. id and parent read and write
 * sourceTableName and parentDatasetName, so setting them changes the spec itself. Children live in
 * a private list that setData refills in place and never replaces. The constructors only pass
 * their arguments on to TableSpec.
 */
package ru.evdaren.portal.repository.dto

import getl.models.opts.TableSpec
import getl.models.sub.BaseModel
import getl.models.sub.BaseSpec
import getl.models.sub.DatasetsModel

/**
 * TableSpec proxy class
 * создан для формирования json-дерева набора объектов связанного источника данных
 */
class SetOfTableSpecProxy extends TableSpec {
    SetOfTableSpecProxy(DatasetsModel owner, String useName) {
        super(owner, useName)
    }

    SetOfTableSpecProxy(BaseModel owner) {
        super(owner)
    }

    SetOfTableSpecProxy(BaseModel owner, BaseSpec trunkSpec) {
        super(owner, trunkSpec)
    }

    SetOfTableSpecProxy(BaseModel owner, Map importParams) {
        super(owner, importParams)
    }

    SetOfTableSpecProxy(BaseModel owner, Boolean useProxy, Map importParams) {
        super(owner, useProxy, importParams)
    }

    /** Get id */
    String getId() { sourceTableName }
    /** Set id */
    void setId(String value) { sourceTableName = value }

    /** Get id parent dataset */
    String getParent() { parentDatasetName }
    /** Set id parent dataset */
    void setParent(String value) { parentDatasetName = value }

    /** Return owner proxy model */
    protected SetOfTablesProxy getOwnerModelProxy() {
        // Casts the owning set to the proxy model type, and a null owner gives null.
        return (ownerSetOfTables as SetOfTablesProxy)
    }

    /** Get subtree objects */
    private final List<SetOfTableSpecProxy> data = []
    /** Get subtree objects */
    List<SetOfTableSpecProxy> getData() { return data }
    /** Set subtree objects */
    void setData(List<SetOfTableSpecProxy> value) {
        // The list is final, so it is cleared and refilled in place, and a null argument just
        // leaves it empty.
        data.clear()
        if (value != null) data.addAll(value)
    }

}
