/*
 * Extends MapTableSpec with id and parent properties that read and write sourceName and
 * parentDatasetName, and adds a child list of the same type so that specs can be nested as a tree.
 */
package ru.evdaren.portal.repository.dto

import getl.models.opts.MapTableSpec
import groovy.transform.InheritConstructors

@InheritConstructors
class MapTableSpecProxy extends MapTableSpec {
    String getId() {
        this.sourceName
    }

    void setId(String value) {
        this.sourceName = value
    }

    String getParent() {
        this.parentDatasetName
    }

    void setParent(String value) {
        this.parentDatasetName = value
    }

    protected MapTablesProxy getOwnerModelProxy() {
        this.ownerMapModel as MapTablesProxy
    }

    private final List<MapTableSpecProxy> data = []

    List<MapTableSpecProxy> getData() {
        data
    }

    /**
     * Refills the existing final list instead of swapping it, so a null value leaves it empty.
     */
    void setData(List<MapTableSpecProxy> value) {
        this.data.clear()
        if (value != null)
            this.data.addAll(value)
    }
}
