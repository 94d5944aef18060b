package app.image.display

class PostTaskRunnable(private val task: FileStorage.Task) : Runnable {

    /**
     * Runs on whatever thread executes it and records the size of the task's resolved file.
     */
    override fun run() {
        val file = task.resolveFile(task)
        val folderSize = FolderSize(file)
        SdkPreferences.saveFolderSize(folderSize)
    }
}
