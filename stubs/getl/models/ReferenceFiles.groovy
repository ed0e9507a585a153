/*
 * Stand-in for GETL 4 (getl.models.ReferenceFiles), written from this project's callers: the model of
 * reference files. The project only names the type; its settings stay in params.
 */
package getl.models

import getl.lang.Getl
import getl.models.sub.BaseModel

/**
 * Model of reference files
 */
class ReferenceFiles extends BaseModel {
    ReferenceFiles() {
        super()
    }

    ReferenceFiles(Getl owner, Boolean useOwnerParams, Map importParams) {
        super(owner, useOwnerParams, importParams)
    }
}
