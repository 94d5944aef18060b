package app.recording.core.session;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

import app.core.services.ServiceLocator;
import api.request.CheckResponse;
import api.request.InitResponse;
import app.image.display.FileStorage;
import app.image.display.Logger;

public class CachedSessionManager
{
    public final String logTag = CachedSessionManager.class.getSimpleName();
    public SessionCache sessionCache;
    public ArrayList<String> cachedSessionNames;
    public RecordingController recordingController;
    public boolean cacheChecked = false;



    public CachedSessionManager()
    {
        recordingController = ServiceLocator.getRecordingController();
    }



    /**
     * Runs at most once per instance: cacheChecked is set before scanning, so later calls return
     * even if the directory was missing or empty.
     */
    public void checkCachedSessions()
    {
        if (cacheChecked)
            return;

        cacheChecked = true;

        File cachedSessionsDir = new File(FileStorage.getCachedSessionsDir());
        if (cachedSessionsDir.exists())
        {
            File[] files = cachedSessionsDir.listFiles();
            if (files != null)
            {
                cachedSessionNames = new ArrayList<>();
                for(File file : files)
                {
                    Logger.log(-1, logTag, String.format("checkCachedSessions(): looking at file=[%s]",file.getName()));
                    // Skips the directory of the session now being recorded, whose name comes from
                    // getSessionName(); when no session is active that name is "".
                    if (!file.getName().equals(recordingController.getSessionName()))
                        cachedSessionNames.add(file.getName()); // from a previous session
                }
            }
        }

        // Starts only the first cached session; the rest are taken one at a time as each finishes
        // through processNextSession().
        processNextSession();
    }



    /**
     * Takes sessions in list order and removes each before it is handled, so a session is never
     * started twice; does nothing when the scan found nothing or never ran.
     */
    public void processNextSession()
    {
        if ((cachedSessionNames != null) && (cachedSessionNames.size() > 0))
            processCachedSession(cachedSessionNames.remove(0));
    }



    private void processCachedSession(@NonNull String sessionName)
    {
        Logger.log(-1, logTag, String.format("processCachedSession(): would handle sessionName=[%s]",sessionName));

        // Replaces any previous SessionCache, so the callbacks below always act on the most
        // recently started cached session.
        sessionCache = new SessionCache(sessionName);
        sessionCache.start();
    }



    /**
     * Notify the Cached Session Manager that the recording has been rendered.
     *
     * @param success   If true uploads video recordings, else deletes the video files and uploads analytics data
     */
    public void handleRecordingResult(boolean success)
    {
        if (success)
        {
            // sessionCache must already be set here; there is no null check, unlike the callbacks
            // below.
            sessionCache.uploadRecordings();
        }
        else
        {
            // failed to render recording
            // delete previously recorded video
            // upload all analytic events, that were collected during the session
            sessionCache.deleteVideoFiles();
            sessionCache.uploadAnalytics();
        }
    }



    /**
     * Each successful upload calls uploadRecordings() again, which picks the next remaining file,
     * so files go up one per round trip.
     */
    public void onRecordingUploaded(boolean errorOccurred)
    {
        Logger.log(-1, logTag,"recordingDataUploaded()");

        if (sessionCache != null)
        {
            if (errorOccurred)
            {
                // a failure
                // delete temp storage and notify
                sessionCache.deleteCachedData();
            }
            else
            {
                // check for more recordings
                sessionCache.uploadRecordings();
            }
        }
    }



    /**
     * Called after each analytics batch; uploadAnalytics() deletes the cached data and moves to
     * the next session once no batch is left.
     */
    public void onAnalyticsUploaded()
    {
        Logger.log(-1, logTag,"analyticsDataUploaded()");

        if (sessionCache != null)
        {
            // success so far
            // check for any more analytics data
            sessionCache.uploadAnalytics();
        }
    }



    public void handleCheckResponse(@NonNull CheckResponse response)
    {
        Logger.log(-1, logTag,"setCheckResponse()");
        if (sessionCache != null)
            sessionCache.setCheckResponse(response);
    }



    public void handleInitResponse(@NonNull InitResponse initResponse, String key)
    {
        Logger.log(-1, logTag,"setInitResponse()");
        if (sessionCache != null)
            sessionCache.setInitResponse(initResponse, key);
    }



    public CheckResponse getCheckResponse()
    {
        return (sessionCache == null) ? null : sessionCache.getCheckResponse();
    }



    public InitResponse getInitResponse(String key)
    {
        return (sessionCache == null) ? null : sessionCache.getInitResponse(key);
    }



    /**
     * Throws if no cached session has been started, since sessionCache is not checked for null.
     */
    public String getSessionId()
    {
        return sessionCache.getSessionId();
    }



    /**
     * Called on an upload error; continues with the next cached session.
     */
    public void onUploadError()
    {
        Logger.log(-1, logTag,"uploadError()");
        processNextSession();
    }


}
