/*
 * Builds a JSON-ready tree of repository dependencies from one object. BuildFromObject looks up
 * the object, fills the root node and hands it to BuildChildsFromObject. That method asks the
 * repository for the node's dependencies grouped by type. It adds one type node per type, with the
 * object nodes of that type beneath it, and expands each object node recursively. The rootNode
 * back-links point to the parent and are left out of JSON, and any missing object aborts the whole
 * build with ExceptionRepository.
 */
package ru.evdaren.portal.repository.dto

import com.fasterxml.jackson.annotation.JsonIgnore

import getl.lang.sub.ParseObjectName

import ru.evdaren.portal.repository.engine.Repository
import ru.evdaren.portal.repository.exceptions.ExceptionRepository

class DependenciesTree {
    @JsonIgnore
    public DependenciesTree rootNode

    public final List<DependenciesTree> data = []

    String typeObject
    String groupname
    String objectname
    String description
    String className
    Boolean isTypeObjectNode

    /**
     * Joins type, group and object into one key, for example type T, group g and object o give
     * "T@g:o".
     */
    String getObjectId() {
        typeObject + "@" + groupname + ":"+ objectname
    }

    /**
     * Type nodes keep the type description in objectname, so they show it alone, while object
     * nodes show "group:object".
     */
    String getName() {
        (isTypeObjectNode ? objectname : groupname + ":"+ objectname)
    }

    static DependenciesTree BuildFromObject(String typeObject, String objName, Repository rep) {
        // The "Files" type is rejected before any lookup is made.
        if (typeObject == "Files")
            throw new ExceptionRepository('Not allowed read dependencies repository objects with file type')

        def obj = rep.repositoryFromType(typeObject).find(objName)
        if (obj == null)
            throw new ExceptionRepository("Object \"$objName\" not found in repository")

        ParseObjectName p = ParseObjectName.Parse(objName)
        def res = new DependenciesTree()
        res.typeObject = typeObject
        res.groupname = p.groupName
        res.objectname = p.objectName
        res.description = obj.description
        res.className = obj.getClass().name
        res.isTypeObjectNode = false

        DependenciesTree.BuildChildsFromObject(rep, res)
        return res
    }

    private static void BuildChildsFromObject(Repository rep, DependenciesTree node) {
        // The result is walked as a map from dependency type to a list of full object names.
        def childs = rep.findDependencies(node.typeObject, node.groupname+":"+node.objectname, null, true)
        childs.each { dtype, listObjects ->
            def c = new DependenciesTree()
            c.rootNode = node
            // The type's description becomes the display text of this grouping node, which has no
            // groupname.
            c.objectname = Repository.typeDescriptions.get(dtype)
            c.typeObject = dtype
            c.isTypeObjectNode = true
            node.data.add(c)
            listObjects.each { name ->
                def obj = rep.repositoryFromType(dtype).find(name)
                if (obj == null)
                    throw new ExceptionRepository("Object \"$name\" not found in repository")
                ParseObjectName p = ParseObjectName.Parse(name)
                def n = new DependenciesTree()
                n.rootNode = c
                n.typeObject = dtype
                n.groupname = p.groupName
                n.objectname = p.objectName
                n.description = obj.description
                n.className = obj.getClass().name
                n.isTypeObjectNode = false
                c.data.add(n)
                // Recursion is depth-first, so each dependent object's own subtree is complete
                // before its next sibling is read.
                BuildChildsFromObject(rep, n)
            }
        }
    }
}
