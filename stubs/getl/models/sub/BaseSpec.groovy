/*
 * Stand-in for GETL 4 (getl.models.sub.BaseSpec), written from this project's callers: one item
 * of a model (a table, a mapping, a step). Its settings live in params; the owner model is kept in
 * a field without a public getter, so JSON serialisation of a spec does not loop back to it.
 */
package getl.models.sub

import com.fasterxml.jackson.annotation.JsonIgnore
import getl.utils.MapUtils

/**
 * Base model spec
 */
class BaseSpec {
    BaseSpec(BaseModel owner) {
        this.ownerModel = owner
    }

    /**
     * Create spec with a deep copy of the given params
     */
    BaseSpec(BaseModel owner, Map importParams) {
        this.ownerModel = owner
        if (importParams != null) params.putAll(MapUtils.Copy(importParams, []))
    }

    /** Model that owns the spec */
    protected final BaseModel ownerModel

    /** Spec settings */
    @JsonIgnore
    final Map<String, Object> params = new LinkedHashMap<String, Object>()

    /** Store the param; null removes it */
    protected void saveParam(String name, Object value) {
        if (value == null)
            params.remove(name)
        else
            params.put(name, value)
    }
}
