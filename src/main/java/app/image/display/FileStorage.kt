package app.image.display

import android.graphics.Bitmap
import app.analytics.event.Event
import app.core.json.JsonConverter
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Every file the SDK keeps, one location per function:
 *
 * ```
 * <app files>/sessions/                 cachedSessionsDir, one folder per session name
 *   <session>/                          sessionFolder
 *     config/                           getInitResponseDir
 *       check.txt                       getCheckResponseFile
 *       <order>                         getInitResponseFile (file name = key)
 *     video/<order>/                    getVideoDir
 *       <n>.jpg                         getFrameFile
 *       frames.txt, frames.json         getVideoConfigFile, getVideoJsonFile
 *       video.mjpeg, duration.txt       getVideoFile, durationFile
 *     records/<order>/record.json       recordingFolder, recordFile
 *     analytics/<order>/<batch>.json    getAnalyticsDir
 *     analytics_backup/<order>/<batch>.json   getBackupAnalyticsFolder
 * ```
 *
 * Folder getters take (createParents, createSelf, session, order); file getters take
 * (createParents, session, ...), where createParents is set by callers about to write.
 */
object FileStorage {

    private val TAG: String = FileStorage::class.java.simpleName

    /** Once the sessions folder (as measured at init) reaches this many bytes, nothing new is stored. */
    private const val MAX_STORAGE_BYTES = 200L * 1024 * 1024

    /** Nothing new is stored when the disk has less than this left. */
    private const val MIN_FREE_BYTES = 20L * 1024 * 1024

    /**
     * A fun interface, so a lambda can be passed as Task { ... }.
     */
    fun interface Task {
        fun resolveFile(): File
    }

    /**
     * Evaluated on every access, so AppContextUtils.context must be set before any getter is used.
     */
    private val root: File
        get() = File(AppContextUtils.context.filesDir, "sessions")

    @JvmStatic
    val cachedSessionsDir: String
        get() = root.path

    /**
     * Creates the sessions folder and measures it on a daemon thread for isStorageAvailable.
     */
    @JvmStatic
    fun init() {
        root.mkdirs()
        // Measuring a large folder can take long, so it runs on its own thread; as a daemon it
        // does not hold up process exit.
        Thread(PostTaskRunnable(Task { root })).apply { isDaemon = true }.start()
    }

    // Folders

    @JvmStatic
    fun sessionFolder(createParents: Boolean, createSelf: Boolean, session: String): File =
        folder(createParents, createSelf, File(root, session), null)

    /**
     * Holds check.txt and the init responses of the session.
     */
    @JvmStatic
    fun getInitResponseDir(createParents: Boolean, createSelf: Boolean, session: String): File =
        folder(createParents, createSelf, sessionChild(session, "config"), null)

    @JvmStatic
    @JvmOverloads
    fun getVideoDir(createParents: Boolean, createSelf: Boolean, session: String, order: String? = null): File =
        folder(createParents, createSelf, sessionChild(session, "video"), order)

    @JvmStatic
    @JvmOverloads
    fun recordingFolder(createParents: Boolean, createSelf: Boolean, session: String, order: String? = null): File =
        folder(createParents, createSelf, sessionChild(session, "records"), order)

    @JvmStatic
    @JvmOverloads
    fun getAnalyticsDir(createParents: Boolean, createSelf: Boolean, session: String, order: String? = null): File =
        folder(createParents, createSelf, sessionChild(session, "analytics"), order)

    @JvmStatic
    @JvmOverloads
    fun getBackupAnalyticsFolder(createParents: Boolean, createSelf: Boolean, session: String, order: String? = null): File =
        folder(createParents, createSelf, sessionChild(session, "analytics_backup"), order)

    // Files

    @JvmStatic
    fun getCheckResponseFile(createParents: Boolean, session: String): File =
        file(createParents, sessionChild(session, "config"), "check.txt")

    /**
     * The file name is the key itself; it must not end in "txt", which marks the check response.
     */
    @JvmStatic
    fun getInitResponseFile(createParents: Boolean, session: String, key: String): File =
        file(createParents, sessionChild(session, "config"), key)

    @JvmStatic
    fun recordFile(createParents: Boolean, session: String, order: String): File =
        file(createParents, recordingFolder(false, false, session, order), "record.json")

    @JvmStatic
    fun getVideoFile(createParents: Boolean, session: String, order: String): File =
        file(createParents, getVideoDir(false, false, session, order), "video.mjpeg")

    @JvmStatic
    fun durationFile(createParents: Boolean, session: String, order: String): File =
        file(createParents, getVideoDir(false, false, session, order), "duration.txt")

    /**
     * The Int order is turned into its folder name, so it is the same folder getVideoDir gives for
     * order.toString().
     */
    @JvmStatic
    fun getFrameFile(createParents: Boolean, session: String, order: Int, frame: Int): File =
        file(createParents, getVideoDir(false, false, session, order.toString()), "$frame.jpg")

    @JvmStatic
    fun getVideoConfigFile(createParents: Boolean, session: String, order: Int): File =
        file(createParents, getVideoDir(false, false, session, order.toString()), "frames.txt")

    @JvmStatic
    fun getVideoJsonFile(createParents: Boolean, session: String, order: Int): File =
        file(createParents, getVideoDir(false, false, session, order.toString()), "frames.json")

    /**
     * Only builds the path; nothing is created on disk.
     */
    private fun sessionChild(session: String, name: String): File = File(File(root, session), name)

    /**
     * createSelf makes the whole path; createParents stops at the parent so the caller creates the
     * last folder; with neither, the disk is untouched.
     */
    private fun folder(createParents: Boolean, createSelf: Boolean, base: File, order: String?): File {
        val folder = if (order == null) base else File(base, order)
        if (createSelf) {
            folder.mkdirs()
        } else if (createParents) {
            // parentFile is null only for a single-segment path.
            folder.parentFile?.mkdirs()
        }
        return folder
    }

    private fun file(createParents: Boolean, folder: File, name: String): File {
        // Creates the folder the file goes in, never the file itself.
        if (createParents) folder.mkdirs()
        return File(folder, name)
    }

    // Reading and writing

    @JvmStatic
    fun writeToFile(text: String, file: File) {
        try {
            // Replaces any existing content and writes UTF-8.
            file.writeText(text)
        } catch (e: IOException) {
            // Failures are logged, not thrown, so a caller cannot tell the write failed.
            ErrorLogger.logException(-1, TAG, e)
        }
    }

    @JvmStatic
    fun writeToFile(json: JSONObject, file: File) = writeToFile(json.toString(), file)

    /**
     * Null when the file is missing or cannot be read.
     */
    @JvmStatic
    fun readFile(file: File): String? {
        // A folder also returns null.
        if (!file.isFile) return null
        return try {
            file.readText()
        } catch (e: IOException) {
            ErrorLogger.logException(-1, TAG, e)
            null
        }
    }

    /**
     * Missing, blank or unparseable content all yield null; only an unregistered class throws.
     */
    @JvmStatic
    fun <T> readObject(file: File, clazz: Class<T>): T? = JsonConverter.getInstance().fromJson(readFile(file), clazz)

    /**
     * Adds the events to [folder] as one new batch file; an empty list writes nothing.
     */
    @JvmStatic
    fun writeEvents(folder: File, events: List<Event>) {
        // Returns before mkdirs, so no empty folder is left behind.
        if (events.isEmpty()) return
        folder.mkdirs()
        val array = JSONArray()
        events.forEach { array.put(it.toJson()) }
        // Example name "1700000000000_<id>.json"; the random id keeps two batches written in the
        // same millisecond apart.
        writeToFile(array.toString(), File(folder, "${System.currentTimeMillis()}_${RandomIdGenerator.generateId()}.json"))
    }

    /**
     * Every batch in [folder], oldest file first; a batch that cannot be parsed is logged and
     * skipped.
     */
    @JvmStatic
    fun readEvents(folder: File): ArrayList<Event> {
        val events = ArrayList<Event>()
        // listFiles returns null for a missing folder or a non-folder, which gives an empty list.
        val batches = folder.listFiles { file -> file.isFile } ?: return events
        // The name breaks ties between files with the same modified time, so the order is stable.
        batches.sortWith(LastModifiedComparator().thenBy { it.name })
        for (batch in batches) {
            try {
                // A batch is added only after it fully parses, so a bad file contributes no
                // events; the rest are still read.
                events.addAll(Event.fromJsonArray(JSONArray(readFile(batch) ?: continue)))
            } catch (e: Exception) {
                ErrorLogger.logException(-1, TAG, e)
            }
        }
        return events
    }

    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, quality: Int, file: File) {
        try {
            // JPEG quality runs 0 to 100; an existing file is overwritten.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        } catch (e: IOException) {
            ErrorLogger.logException(-1, TAG, e)
        }
    }

    // Checking and deleting

    /**
     * An empty folder counts as absent, so a session folder whose records were all removed reads
     * as gone.
     */
    @JvmStatic
    fun exists(file: File): Boolean {
        if (!file.exists()) return false
        // list() returns null on an I/O error, which also reads as absent.
        return !file.isDirectory || !file.list().isNullOrEmpty()
    }

    @JvmStatic
    fun hasData(file: File): Boolean = file.isFile && file.length() > 0

    /**
     * Deletes a file, or a folder with everything in it.
     */
    @JvmStatic
    fun deleteFile(file: File) {
        file.deleteRecursively()
    }

    @JvmStatic
    fun deleteFiles(files: Array<File>?) {
        // Null does nothing.
        files?.forEach { deleteFile(it) }
    }

    /**
     * False when the disk is nearly full or the stored sessions (as last measured) reach the
     * quota.
     */
    @JvmStatic
    fun isStorageAvailable(): Boolean {
        // Until a size has been measured, stored bytes count as 0. Limits: 200 MiB is 209,715,200
        // bytes and 20 MiB is 20,971,520 bytes.
        val storedBytes = SdkPreferences.getFolderSize()?.size ?: 0L
        return AppContextUtils.context.filesDir.usableSpace >= MIN_FREE_BYTES && storedBytes < MAX_STORAGE_BYTES
    }
}
