/*
 * Stand-in for GETL 4 (getl.jdbc.ViewDataset), written from this project's callers: a database view.
 */
package getl.jdbc

class ViewDataset extends TableDataset { }
