/*
 * Stand-in for GETL 4 (getl.models.Workflows), written from this project's callers: a workflow
 * model holding its top-level steps in params.usedSteps; each step keeps its child steps in its
 * own nested list.
 */
package getl.models

import getl.lang.Getl
import getl.models.opts.StepSpec
import getl.models.sub.BaseModel

/**
 * Workflow model
 */
class Workflows extends BaseModel {
    Workflows() {
        super()
    }

    Workflows(Getl owner, Boolean useOwnerParams, Map importParams) {
        super(owner, useOwnerParams, importParams)
    }

    @Override
    protected void importSpecs() {
        params.usedSteps = ImportSpecList(params.usedSteps) { Map p -> new StepSpec(this, p) }
    }

    /** Top-level steps (live list) */
    List<StepSpec> getUsedSteps() { params.usedSteps as List<StepSpec> }
}
