/*
 * Stand-in for GETL 4 (getl.models.opts.TableSpec), written from this project's callers: one
 * table of a set of tables. Every property reads and writes params (null removes the key); the
 * table name is stored as params.datasetName.
 */
package getl.models.opts

import com.fasterxml.jackson.annotation.JsonIgnore
import getl.models.SetOfTables
import getl.models.sub.BaseModel
import getl.models.sub.BaseSpec
import getl.models.sub.DatasetsModel

/**
 * Table spec of a set of tables
 */
class TableSpec extends BaseSpec {
    TableSpec(DatasetsModel owner, String useName) {
        super(owner)
        params.datasetName = useName
    }

    TableSpec(BaseModel owner) {
        super(owner)
    }

    /** Create spec with a copy of the params of another spec */
    TableSpec(BaseModel owner, BaseSpec trunkSpec) {
        super(owner, trunkSpec?.params)
    }

    TableSpec(BaseModel owner, Map importParams) {
        super(owner, importParams)
    }

    TableSpec(BaseModel owner, Boolean useProxy, Map importParams) {
        super(owner, importParams)
    }

    /** Set of tables that owns the spec */
    @JsonIgnore
    SetOfTables getOwnerSetOfTables() { ownerModel as SetOfTables }

    /** Table name in repository */
    String getSourceTableName() { params.datasetName as String }
    void setSourceTableName(String value) { saveParam('datasetName', value) }

    /** Parent table name */
    String getParentDatasetName() { params.parentDatasetName as String }
    void setParentDatasetName(String value) { saveParam('parentDatasetName', value) }

    /** Field mapping */
    Map<String, Object> getMap() { params.map as Map<String, Object> }
    void setMap(Map<String, Object> value) { saveParam('map', value) }

    /** Scripts */
    Map<String, Object> getScripts() { params.scripts as Map<String, Object> }
    void setScripts(Map<String, Object> value) { saveParam('scripts', value) }

    /** Attributes */
    Map<String, Object> getAttrs() { params.attrs as Map<String, Object> }
    void setAttrs(Map<String, Object> value) { saveParam('attrs', value) }

    /** Object variables */
    Map<String, Object> getObjectVars() { params.objectVars as Map<String, Object> }
    void setObjectVars(Map<String, Object> value) { saveParam('objectVars', value) }

    /** Field linking to the parent table */
    String getParentLinkFieldName() { params.parentLinkFieldName as String }
    void setParentLinkFieldName(String value) { saveParam('parentLinkFieldName', value) }

    /** Increment field */
    String getIncrementFieldName() { params.incrementFieldName as String }
    void setIncrementFieldName(String value) { saveParam('incrementFieldName', value) }

    /** Partition list */
    List getListPartitions() { params.listPartitions as List }
    void setListPartitions(List value) { saveParam('listPartitions', value) }

    /** Dataset giving the partition list */
    String getPartitionsDatasetName() { params.partitionsDatasetName as String }
    void setPartitionsDatasetName(String value) { saveParam('partitionsDatasetName', value) }
}
