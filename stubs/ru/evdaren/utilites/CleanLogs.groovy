/*
 * Stand-in for the outside script ru.evdaren.utilites.CleanLogs, written from this project's
 * callers: deletes log files older than storage_days from the process, JDBC and file log folders,
 * and the folders left empty when asked. With workflow_as_subdir the files of the per-workflow
 * subfolders are cleaned too, else only the files lying in each folder itself.
 */
package ru.evdaren.utilites

import getl.lang.Getl

class CleanLogs extends Getl {
    /** Days to keep log files */
    public Integer storage_days
    /** Remove folders left empty */
    public Boolean remove_empty_dirs = false
    /** Logs of each workflow lie in its own subfolder */
    public Boolean workflow_as_subdir = false
    /** Folder of process logs */
    public String log_process_path
    /** Folder of JDBC logs */
    public String log_jdbc_path
    /** Folder of file manager logs */
    public String log_files_path

    @Override
    Object run() {
        if (storage_days == null || storage_days < 0) throw new IllegalArgumentException('Required storage_days!')
        def border = System.currentTimeMillis() - storage_days * 86400000L
        Integer count = 0
        [log_process_path, log_jdbc_path, log_files_path].findAll { it != null }.each { path ->
            def dir = new File(path)
            if (!dir.isDirectory()) return
            def dirs = workflow_as_subdir ? [dir] + dir.listFiles().findAll { it.isDirectory() } : [dir]
            dirs.each { d ->
                d.listFiles().findAll { it.isFile() && it.lastModified() < border }.each { if (it.delete()) count++ }
                if (remove_empty_dirs && d != dir && d.list().length == 0) d.delete()
            }
        }
        logInfo("Removed $count log files older than $storage_days days")
        return count
    }
}
