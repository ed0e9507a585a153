/*
 * Stand-in for GETL 4 (getl.models.opts.StepSpec), written from this project's callers: one step
 * of a workflow. A step runs its scripts (maps [className: String, params: List<Map>]); after it
 * its nested steps with operation EXECUTE run, or on failure those with operation ERROR. Every
 * property reads and writes params (null removes the key); nested steps are kept there as
 * StepSpec objects.
 */
package getl.models.opts

import getl.models.sub.BaseModel
import getl.models.sub.BaseSpec

/**
 * Workflow step spec
 */
class StepSpec extends BaseSpec {
    StepSpec(BaseModel owner) {
        super(owner)
        params.nested = []
    }

    /** Create step from saved params, nested steps included */
    StepSpec(BaseModel owner, Map importParams) {
        super(owner, importParams)
        setNested(params.nested as List)
    }

    /** Step name */
    String getStepName() { params.stepName as String }
    void setStepName(String value) { saveParam('stepName', value) }

    /** Operation (EXECUTE or ERROR) */
    String getOperation() { params.operation as String }
    void setOperation(String value) { saveParam('operation', value) }

    /** Number of scripts run at once */
    Integer getCountThreads() { params.countThreads as Integer }
    void setCountThreads(Integer value) { saveParam('countThreads', value) }

    /** Condition to run the step */
    String getCondition() { params.condition as String }
    void setCondition(String value) { saveParam('condition', value) }

    /** Code run before the scripts */
    String getInitCode() { params.initCode as String }
    void setInitCode(String value) { saveParam('initCode', value) }

    /** Code run after the scripts */
    String getFinalCode() { params.finalCode as String }
    void setFinalCode(String value) { saveParam('finalCode', value) }

    /** Scripts: maps [className: String, params: List<Map>] */
    List<Map<String, Object>> getScripts() { params.scripts as List<Map<String, Object>> }
    void setScripts(List<Map<String, Object>> value) { saveParam('scripts', value) }

    /** Child steps (live list) */
    List<StepSpec> getNested() { params.nested as List<StepSpec> }
    /** Set child steps from steps or their params maps */
    void setNested(List value) {
        params.nested = ((value ?: []) as List).collect { item ->
            new StepSpec(ownerModel, (item instanceof BaseSpec) ? (item as BaseSpec).params : item as Map)
        }
    }
}
