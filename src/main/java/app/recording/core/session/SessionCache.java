/*
 * Replays one cached session from disk. It loads the stored check response and init responses,
 * makes sure each video and backup analytics file name has an init response, and then hands over
 * one file at a time for rendering or upload. Control moves back and forth with
 * CachedSessionManager, whose upload callbacks call uploadRecordings or uploadAnalytics again to
 * pick the next file. When no file is left, deleteCachedData removes the session folder and asks
 * the manager for the next cached session. A missing init response is requested from the session
 * start controller, and its arrival through setInitResponse re-runs the check.
 */
package app.recording.core.session;

import android.os.Build;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.core.services.ServiceLocator;
import api.request.CheckResponse;
import api.request.EventsRequest;
import api.request.InitResponse;
import app.image.display.FileStorage;
import app.image.display.Logger;

public class SessionCache
{
    public String sessionName;
    public CheckResponse checkResponse;
    /**
     * Keyed by the same file names used for video and analytics files, which is how
     * checkRecordSettings matches them.
     */
    public HashMap<String, InitResponse> initResponses = new HashMap<>();
    /**
     * Stays null until setInitResponse; loading from disk does not set it.
     */
    public String sessionId = null;
    /**
     * A set, so a video file and an analytics folder with the same name count once.
     */
    public Set<String> recordFileNames = new HashSet<>();
    public CachedSessionManager cachedSessionManager;



    public SessionCache(String sessionName)
    {
        cachedSessionManager = ServiceLocator.getCachedSessionManager();
        this.sessionName = sessionName;
        // Loading happens in the constructor so that start() can decide from the loaded check
        // response.
        loadConfigFiles();
    }



    private void loadConfigFiles()
    {
        Logger.log(-1, "b", "loadConfigFiles()");

        File file = FileStorage.getCheckResponseFile(false,sessionName);
        // When this yields null, start() requests a fresh check instead of checking record
        // settings.
        checkResponse = FileStorage.readObject(file,CheckResponse.class);

        File dir = FileStorage.getInitResponseDir(true, true,sessionName);
        FileFilter filter = new FileFilter()
        {
            public boolean accept(File f)
            {
                // Only files whose names do not end in "txt" are read as init responses.
                return !f.getName().endsWith("txt");
            }
        };

        File[] files = dir.listFiles(filter);
        int count = (files == null) ? 0 : files.length;
        for (int i = 0; i < count; i++)
        {
            file = FileStorage.getInitResponseFile(false,sessionName,files[i].getName());
            InitResponse ir = FileStorage.readObject(file,InitResponse.class);

            Logger.log(-1, "b", String.format("Adding initResponses to hash: name=[%s] path=[%s]",files[i].getName(),files[i].getPath()));

            // An unreadable file is skipped, so its key counts as missing in checkRecordSettings
            // and triggers a request.
            if(ir!=null) initResponses.put(files[i].getName(), ir);
        }
    }



    public void start()
    {
        if (checkResponse == null)
            ServiceLocator.getSessionStartController().requestCheck(true);
        else
            checkRecordSettings();
    }



    private void checkRecordSettings()
    {
        // check recorded files
        if (FileStorage.exists(FileStorage.getVideoDir(true, false, sessionName)))
        {
            File videoDir = FileStorage.getVideoDir(false, true, sessionName);
            File[] files = videoDir.listFiles();
            int count = (files == null) ? 0 : files.length;
            for (int i = 0; i < count; i++)
            {
                Logger.log(-1, "b", String.format("Adding video to hash: name=[%s] path=[%s]",files[i].getName(),files[i].getPath()));
                recordFileNames.add(files[i].getName());
            }
        }

        // check analytics files: the backup copies, which stay until uploaded (each record's save
        // empties the other folder into custom_events), so a crashed or offline session's events go too
        if (FileStorage.exists(FileStorage.getBackupAnalyticsFolder(true, false, sessionName)))
        {
            File eventsDir = FileStorage.getBackupAnalyticsFolder(true, true, sessionName);
            File[] files = eventsDir.listFiles();
            int count = (files == null) ? 0 : files.length;
            for (int i = 0; i < count; i++)
            {
                Logger.log(-1, "b", String.format("Adding analytics to hash: name=[%s] path=[%s]",files[i].getName(),files[i].getPath()));
                recordFileNames.add(files[i].getName());
            }
        }

        // check that they all have init response settings
        boolean ok = true;
        // Stops at the first missing key, so only one init request is made per pass;
        // setInitResponse re-runs this check for the next key. Example: files "1" and "2" with a
        // response only for "1" request "2", and once "2" arrives uploadRecordings starts.
        for (String key : recordFileNames)
        {
            Logger.log(-1, "b", String.format("checkRecordSetting(): checking key=[%s]",key));

            if (!initResponses.containsKey(key))
            {
                Logger.log(-1, "b", String.format("checkRecordSetting(): there is no recording setting for key=[%s] ",key));
                ok = false;
                ServiceLocator.getSessionStartController().requestInitWithOrder(true, key);
                break;
            }
        }

        if (ok)
            uploadRecordings();
    }



    /***
     * Check if recording is enabled
     *
     * @return boolean      True, if screen recording is enabled on server and the device
     *                      runs API 18 or later, false otherwise.
     */
    private boolean isRecordingEnabled()
    {
        // A null check response counts as allowed here and in isAnalyticsEnabled.
        return  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                (checkResponse == null || checkResponse.isRecordingAllowed());
    }



    /***
     * Check if analytics upload is enabled
     *
     * @return boolean      True, if analytics upload is enabled on server, false otherwise.
     */
    private boolean isAnalyticsEnabled()
    {
        return  (checkResponse == null || checkResponse.isAnalyticsAllowed());
    }



    /**
     * Each call starts at most one action. A file without data is sent for rendering first;
     * otherwise the first file with data is uploaded. Only when neither is found does the session
     * move on to analytics.
     */
    public void uploadRecordings()
    {
        if (isRecordingEnabled() && FileStorage.exists(FileStorage.getVideoDir(true, false, sessionName)))
        {
            boolean uploadStarted = false;
            File videoDir = FileStorage.getVideoDir(true, true, sessionName);
            File[] recordFiles = videoDir.listFiles();
            int count = (recordFiles == null) ? 0 : recordFiles.length;

            // first hand files without data to the upload manager
            for (int i = 0; i < count; i++)
            {
                String name = recordFiles[i].getName();
                File file = FileStorage.getVideoFile(false, this.sessionName, name);
                if (!FileStorage.hasData(file))
                {
                    // The file name is parsed as an integer, so a non-numeric name throws
                    // NumberFormatException.
                    ServiceLocator.getVideoRecorder().scheduleRender(this.sessionName, true, Integer.parseInt(name));
                    uploadStarted = true;
                    break;
                }
            }

            if (!uploadStarted)
            {
                // then upload the first file that has data
                for (int i = 0; i < count; i++)
                {
                    String name = recordFiles[i].getName();
                    File file = FileStorage.getVideoFile(false, sessionName, name);
                    if (FileStorage.hasData(file))
                    {
                        ServiceLocator.getSessionUploader().uploadRecordingSession(sessionName, true, name);
                        uploadStarted = true;
                        break;
                    }
                }
            }

            // No video file is left: the session goes on to analytics.
            if (!uploadStarted)
            {
                deleteVideoFiles();
                uploadAnalytics();
            }
        }
        else
        {
            // When recording is disabled or there is no video folder, the video files are deleted
            // without upload.
            deleteVideoFiles();
            uploadAnalytics();
        }
    }



    /**
     * Uploads the first backup folder that has events, one batch per call. Folders without events
     * are skipped, and when none has events the whole session folder is deleted.
     */
    public void uploadAnalytics()
    {
        if (isAnalyticsEnabled() && FileStorage.exists(FileStorage.getBackupAnalyticsFolder(true, false, sessionName)))
        {
            boolean uploadStarted = false;
            File eventsDir = FileStorage.getBackupAnalyticsFolder(true, true, sessionName);
            File[] files = eventsDir.listFiles();
            int count = (files == null) ? 0 : files.length;
            for (int i = 0; i < count; i++)
            {
                File sessionDir = FileStorage.getBackupAnalyticsFolder(true, true, this.sessionName, files[i].getName());
                // The result is used without a null check; an empty list moves the scan to the
                // next folder.
                ArrayList events = FileStorage.readEvents(sessionDir);
                if (events.size() > 0)
                {
                    ServiceLocator.getSessionUploader().uploadEventsBatch(sessionDir, null, new EventsRequest(events), true, files[i].getName());
                    uploadStarted = true;
                    break;
                }
            }

            if (!uploadStarted)
                deleteCachedData();
        }
        else
        {
            deleteCachedData();
        }
    }



    public void deleteVideoFiles()
    {
        File videoDir = FileStorage.getVideoDir(true, false, sessionName);
        // Removes the whole video folder of this session.
        FileStorage.deleteFile(videoDir);
    }



    public void deleteCachedData()
    {
        Logger.log(-1, "b", "deleteCachedDataAndNotify()");

        // delete everything
        File cachedDir = FileStorage.sessionFolder(true, false, sessionName);
        FileStorage.deleteFile(cachedDir);
        // Processing of this session ends here. The manager then starts the next cached session,
        // so the chain continues until its list is empty.
        cachedSessionManager.processNextSession();
    }



    public void setCheckResponse(CheckResponse checkResponse)
    {
        // The argument must not be null, since toJson is called on it below. It is also persisted
        // so that a later loadConfigFiles can read it.
        this.checkResponse = checkResponse;

        File file = FileStorage.getCheckResponseFile(true,sessionName);
        FileStorage.writeToFile(checkResponse.toJson(),file);
    }



    public void setInitResponse(InitResponse initResponse, String key)
    {
        initResponses.put(key, initResponse);
        // The session id always comes from the most recent init response.
        sessionId = initResponse.getSid();

        File file = FileStorage.getInitResponseFile(true,sessionName,key);
        FileStorage.writeToFile(initResponse.toJson(),file);

        // Re-checks every file, which either requests the next missing init response or starts the
        // uploads.
        checkRecordSettings();
    }



    public CheckResponse getCheckResponse()
    {
        return this.checkResponse;
    }



    public InitResponse getInitResponse(String key)
    {
        return initResponses.get(key);
    }



    public String getSessionId()
    {
    	return sessionId;
    }


}
