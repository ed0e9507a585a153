/*
 * Stand-in for GETL 4 (getl.models.opts.MapTableSpec), written from this project's callers: one
 * source-to-destination mapping of a MapTables model. Every property reads and writes params
 * (null removes the key); the source name is stored as params.datasetName.
 */
package getl.models.opts

import com.fasterxml.jackson.annotation.JsonIgnore
import getl.models.MapTables
import getl.models.sub.BaseSpec

/**
 * Mapping spec
 */
class MapTableSpec extends BaseSpec {
    MapTableSpec(MapTables owner, String sourceName) {
        super(owner)
        params.datasetName = sourceName
    }

    MapTableSpec(MapTables owner, Map importParams) {
        super(owner, importParams)
    }

    MapTableSpec(MapTables owner, Boolean useProxy, Map importParams) {
        super(owner, importParams)
    }

    /** Mapping model that owns the spec */
    @JsonIgnore
    MapTables getOwnerMapModel() { ownerModel as MapTables }

    /** Source dataset name in repository */
    String getSourceName() { params.datasetName as String }
    void setSourceName(String value) { saveParam('datasetName', value) }

    /** Destination dataset name in repository */
    String getDestinationName() { params.destinationName as String }
    void setDestinationName(String value) { saveParam('destinationName', value) }

    /** Parent dataset name */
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

    /** Field linking to the parent dataset */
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
