/*
 * Stand-in for GETL 4 (getl.models.MonitorRules), written from this project's callers: the model of
 * rules for monitoring datasets. The project only names the type; its settings stay in params.
 */
package getl.models

import getl.lang.Getl
import getl.models.sub.BaseModel

/**
 * Model of rules for monitoring datasets
 */
class MonitorRules extends BaseModel {
    MonitorRules() {
        super()
    }

    MonitorRules(Getl owner, Boolean useOwnerParams, Map importParams) {
        super(owner, useOwnerParams, importParams)
    }
}
