/*
 * Stand-in for GETL 4 (getl.models.sub.BaseModel), written from this project's callers: the base
 * of repository models. All settings live in params; lists of specs (tables, mappings, steps) are
 * kept there as spec objects and turned into plain maps and lists by exportParams (for saving as
 * JSON) and back into specs by importParams.
 */
package getl.models.sub

import com.fasterxml.jackson.annotation.JsonIgnore
import getl.lang.Getl
import getl.lang.sub.GetlRepository
import getl.utils.MapUtils

/**
 * Base repository model
 */
class BaseModel implements GetlRepository {
    BaseModel() {
        importSpecs()
    }

    /**
     * Create model
     * @param owner Getl instance that owns the model
     * @param useOwnerParams not used
     * @param importParams saved model params
     */
    BaseModel(Getl owner, Boolean useOwnerParams, Map importParams) {
        this.ownerObject = owner
        this.importParams(importParams as Map<String, Object>)
    }

    private Getl ownerObject

    /** Getl instance passed to the constructor */
    @JsonIgnore
    Getl getOwnerObject() { ownerObject }

    /** Build spec objects from the maps in params; models with spec lists override it */
    protected void importSpecs() { }

    /** Params as plain maps and lists, specs replaced by their params */
    @Override
    Map<String, Object> exportParams() {
        return ExportValue(params) as Map<String, Object>
    }

    /** Replace params with a deep copy of the given ones and build the specs */
    @Override
    void importParams(Map<String, Object> value) {
        params.clear()
        if (value != null) params.putAll(MapUtils.Copy(value, []))
        importSpecs()
    }

    /** Deep copy of maps and lists with specs turned into their params */
    static Object ExportValue(Object value) {
        if (value instanceof BaseSpec) return ExportValue((value as BaseSpec).params)
        if (value instanceof Map) return (value as Map).collectEntries { k, v -> [(k): ExportValue(v)] }
        if (value instanceof List) return (value as List).collect { ExportValue(it) }
        return value
    }

    /**
     * Convert a list of specs or spec param maps into new specs
     * @param list specs or maps (null gives an empty list)
     * @param create builds a spec from a params map
     */
    protected static <T extends BaseSpec> List<T> ImportSpecList(Object list, Closure<T> create) {
        return ((list as List) ?: []).collect { item ->
            create.call((item instanceof BaseSpec) ? (item as BaseSpec).params : item as Map)
        } as List<T>
    }
}
