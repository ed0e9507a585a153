/*
 * Stand-in for GETL 4 (getl.models.SetOfTables), written from this project's callers: a model
 * holding a list of table specs in params.usedTables.
 */
package getl.models

import getl.lang.Getl
import getl.models.opts.TableSpec
import getl.models.sub.DatasetsModel
import groovy.transform.stc.ClosureParams
import groovy.transform.stc.SimpleType

/**
 * Set of tables model
 */
class SetOfTables extends DatasetsModel {
    SetOfTables() {
        super()
    }

    SetOfTables(Getl owner, Boolean useOwnerParams, Map importParams) {
        super(owner, useOwnerParams, importParams)
    }

    @Override
    protected void importSpecs() {
        params.usedTables = ImportSpecList(params.usedTables) { Map p -> new TableSpec(this, p) }
    }

    /** Table specs (live list) */
    List<TableSpec> getUsedTables() { params.usedTables as List<TableSpec> }

    /**
     * Find or add the table spec and call the closure with it
     * @param datasetName table name in repository
     * @param cl closure {TableSpec tab -> }, also delegated to the spec
     * @return table spec
     */
    TableSpec table(String datasetName,
                    @DelegatesTo(value = TableSpec, strategy = Closure.DELEGATE_FIRST)
                    @ClosureParams(value = SimpleType, options = ['getl.models.opts.TableSpec']) Closure cl = null) {
        return DatasetSpec(usedTables, datasetName, { String name -> new TableSpec(this, name) }, cl)
    }
}
