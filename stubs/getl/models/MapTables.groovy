/*
 * Stand-in for GETL 4 (getl.models.MapTables), written from this project's callers: a model
 * holding a list of source-to-destination mapping specs in params.usedMapping.
 */
package getl.models

import getl.lang.Getl
import getl.models.opts.MapTableSpec
import getl.models.sub.DatasetsModel
import groovy.transform.stc.ClosureParams
import groovy.transform.stc.SimpleType

/**
 * Mapping tables model
 */
class MapTables extends DatasetsModel {
    MapTables() {
        super()
    }

    MapTables(Getl owner, Boolean useOwnerParams, Map importParams) {
        super(owner, useOwnerParams, importParams)
    }

    @Override
    protected void importSpecs() {
        params.usedMapping = ImportSpecList(params.usedMapping) { Map p -> new MapTableSpec(this, p) }
    }

    /** Mapping specs (live list) */
    List<MapTableSpec> getUsedMapping() { params.usedMapping as List<MapTableSpec> }

    /**
     * Find or add the mapping spec and call the closure with it
     * @param sourceName source dataset name in repository
     * @param cl closure {MapTableSpec tab -> }, also delegated to the spec
     * @return mapping spec
     */
    MapTableSpec mapTable(String sourceName,
                          @DelegatesTo(value = MapTableSpec, strategy = Closure.DELEGATE_FIRST)
                          @ClosureParams(value = SimpleType, options = ['getl.models.opts.MapTableSpec']) Closure cl = null) {
        return DatasetSpec(usedMapping, sourceName, { String name -> new MapTableSpec(this, name) }, cl)
    }
}
