/*
 * Stand-in for GETL 4 (getl.lang.sub.ParseObjectName), written from this project's callers: splits
 * a repository object name "group:name" into its group (null when there is none) and object name.
 */
package getl.lang.sub

class ParseObjectName {
    String groupName
    String objectName

    static ParseObjectName Parse(String name) {
        if (name == null || name.trim().length() == 0) throw new NullPointerException('Required object name!')
        def res = new ParseObjectName()
        def i = name.lastIndexOf(':')
        if (i == -1) {
            res.objectName = name.trim()
        } else {
            res.groupName = name.substring(0, i).trim() ?: null
            res.objectName = name.substring(i + 1).trim()
        }
        return res
    }

    /** Full name "group:name" */
    String getName() { (groupName != null) ? "$groupName:$objectName" : objectName }
}
