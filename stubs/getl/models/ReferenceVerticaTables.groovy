/*
 * Stand-in for GETL 4 (getl.models.ReferenceVerticaTables), written from this project's callers: the model of
 * reference Vertica tables. The project only names the type; its settings stay in params.
 */
package getl.models

import getl.lang.Getl
import getl.models.sub.BaseModel

/**
 * Model of reference Vertica tables
 */
class ReferenceVerticaTables extends BaseModel {
    ReferenceVerticaTables() {
        super()
    }

    ReferenceVerticaTables(Getl owner, Boolean useOwnerParams, Map importParams) {
        super(owner, useOwnerParams, importParams)
    }
}
