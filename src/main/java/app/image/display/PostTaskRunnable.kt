/*
 * A Runnable that saves a FolderSize built from the task's resolved file through SdkPreferences.
 */
package app.image.display

import app.image.display.StorageUtils.FolderSize

class PostTaskRunnable(private val task: FileStorage.Task) : Runnable {

    override fun run() {
        SdkPreferences.setFolderSize(FolderSize(task.resolveFile()))
    }
}
