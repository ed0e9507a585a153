/*
 * Stand-in for GETL 4 (getl.models.sub.DatasetsModel), written from this project's callers: the
 * base of models whose specs are datasets named by params.datasetName (sets of tables, mappings).
 */
package getl.models.sub

import getl.lang.Getl

/**
 * Model of dataset specs
 */
class DatasetsModel extends BaseModel {
    DatasetsModel() {
        super()
    }

    DatasetsModel(Getl owner, Boolean useOwnerParams, Map importParams) {
        super(owner, useOwnerParams, importParams)
    }

    /**
     * Find the spec with the given dataset name or add a new one, then call the closure with it
     * @param list specs of the model
     * @param datasetName dataset name
     * @param create builds a new spec for the name
     * @param cl closure called with the spec as argument and delegate
     */
    protected static <T extends BaseSpec> T DatasetSpec(List<T> list, String datasetName, Closure<T> create, Closure cl) {
        def spec = list.find { it.params.datasetName == datasetName }
        if (spec == null) {
            spec = create.call(datasetName)
            list.add(spec)
        }
        if (cl != null) {
            def code = cl.rehydrate(spec, cl.owner, cl.thisObject)
            code.resolveStrategy = Closure.DELEGATE_FIRST
            code.call(spec)
        }
        return spec
    }
}
