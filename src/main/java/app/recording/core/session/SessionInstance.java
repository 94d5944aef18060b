/*
 * Collects one recording session's user and device events into in-memory lists and writes them as
 * a JSON record file each time saveSession runs. After a save that is not final, the per-record
 * event lists start empty and the state lists are rebuilt, while recordCounter advances so the
 * next record gets its own file and key. The isSaving flag blocks most add methods while a save is
 * building and resetting the lists. A check response decides whether recording and analytics are
 * allowed. Init responses, stored under the record number as a string, are requested one at a time
 * and trigger uploads of records already written.
 */
package app.recording.core.session;

import api.request.CheckResponse;
import api.request.InitResponse;
import app.network.intercept.InterceptedRequest;
import app.core.services.ServiceLocator;
import app.replay.session.events.ActiveView;
import app.replay.session.events.ElementSelector;
import app.replay.session.events.EventTrackingModeEvent;
import app.replay.session.events.KeyboardEvent;
import app.replay.session.events.MultiTouchEvent;
import app.capture.orientation.Orientation;
import app.replay.session.events.OrientationEvent;
import app.replay.session.events.RenderingModeEvent;
import app.replay.session.events.SessionRecording;
import app.metrics.frame.FrameRateMonitor;
import app.capture.overlay.ActivityNameResolver;
import app.capture.overlay.Size;
import app.core.analytics.video.config.RecordingConfig;
import app.replay.session.events.ConnectionEvent;
import app.image.display.ErrorLogger;
import app.image.display.FileStorage;
import app.image.display.Logger;
import app.image.display.NetworkUtils;
import app.image.display.RandomIdGenerator;
import app.image.display.SdkPreferences;
import app.image.display.ListUtils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.View;

import app.core.ViewState;
import app.core.ViewType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class SessionInstance {

    /**
     * The event lists are replaced with new instances on a save that is not final, rather than
     * cleared, so anything reading these public fields must read them again after saveSession.
     */
    public ArrayList<ActiveView> activeViews = new ArrayList<>();
    public ArrayList<ElementSelector> selectors = new ArrayList<>();
    public ArrayList<KeyboardEvent> keyboardEvents = new ArrayList<>();
    public ArrayList<MultiTouchEvent> multitouches = new ArrayList<>();
    public ArrayList<OrientationEvent> orientationEvents = new ArrayList<>();
    public ArrayList<InterceptedRequest> interceptedRequests = new ArrayList<>();
    public ArrayList<ConnectionEvent> connectionEvents = new ArrayList<>();
    public ArrayList<RenderingModeEvent> renderingModeEvents = new ArrayList<>();
    public ArrayList<EventTrackingModeEvent> eventTrackingModeEvents = new ArrayList<>();
    /**
     * Stays null until the first onActivityStarted; after that it only holds a weak reference, so
     * the activity can still be garbage-collected.
     */
    public WeakReference<Activity> weakActivity = null;
    public String sessionName;
    /**
     * Zero means initializeSession has not yet run the first start setup; saveSession moves it to
     * the save time when it starts a new record.
     */
    public long startTimestamp = 0;
    /**
     * Zero means not yet set: setVideoStartTimestamp writes only while it is zero, and a save that
     * is not final puts it back to zero.
     */
    public long videoStartTimestamp = 0;
    /**
     * Written by addFocusGainEvent and read by addFocusLostEvent to work out how long focus
     * lasted.
     */
    public long focusStartTimestamp = 0;
    public CheckResponse checkResponse;
    /**
     * Keys are record numbers as decimal strings ("0", "1", …), the same strings used for the
     * record file names in saveSession.
     */
    public HashMap<String, InitResponse> initResponses = new HashMap<>();
    public String sessionId = null;
    public boolean isClosing = false;
    /**
     * The same number, as a string, keys initResponses and names the record file; saveSession
     * increments it after writing each file.
     */
    public int recordCounter = 0; // 0 is first record, 1 is second (if exists), etc
    public boolean isBackgroundSession = false;
    /**
     * Last "start" timestamp per view name, read by getViewDuration for the later states of that
     * view.
     */
    public HashMap<String, Long> viewStartTimes = new HashMap<>();
    public AtomicBoolean isSaving = new AtomicBoolean(false);

    /**
     * The random sessionName is fixed for the life of the instance and names every file written
     * for it.
     */
    public SessionInstance(boolean isBackgroundSession) {
        sessionName = RandomIdGenerator.generateId();
        this.isBackgroundSession = isBackgroundSession;
    }

    /**
     * Stamps the current connection type with the current time and passes it to the ListUtils
     * helper; nothing is recorded while a save is in progress.
     */
    private void recordConnectionEvent() {

        if (!isSaving.get()) {
            ListUtils.addToListIfValueIsNotOnListEnd(connectionEvents, new ConnectionEvent(NetworkUtils.getConnectionType(), System.currentTimeMillis()));
        }
    }

    private void recordRenderingModeEvent() {

        if (!isSaving.get()) {
            ListUtils.addToListIfValueIsNotOnListEnd(renderingModeEvents, new RenderingModeEvent(SdkPreferences.getInternalRenderingMode(), System.currentTimeMillis()));
        }
    }

    private void recordEventTrackingModeEvent() {

        if (!isSaving.get()) {
            ListUtils.addToListIfValueIsNotOnListEnd(eventTrackingModeEvents, new EventTrackingModeEvent(SdkPreferences.getEventTrackingMode(), System.currentTimeMillis()));
        }
    }

    /**
     * Returns -1 for a "start" state or for a view with no stored start. Otherwise it returns the
     * time since that view's last start; for example, a start at 1000 and a later state at 4500
     * give 3500.
     */
    private long getViewDuration(Long timestamp, String viewName, String state) {

        long lastViewStart;

        if (state.equals("start")) {

            // Start state has no duration
            return -1;
        }

        try {

            // A missing key makes get return null, and unboxing that null into the long throws
            // NullPointerException, which the catch turns into 0.
            lastViewStart = viewStartTimes.get(viewName);
        } catch (NullPointerException e) {

            lastViewStart = 0;
        }


        // A stored start of 0 is treated the same as no start.
        return lastViewStart != 0 ? timestamp - lastViewStart : -1;
    }


    /**
     * Scans keys 0 through recordCounter inclusive and requests only the first missing one, then
     * returns. For example, with recordCounter 2 and keys "0" and "2" present, it requests "1".
     * addInitResponse calls this again on every arrival, so the requests form a chain.
     */
    private void requestMissingInitResponse() {

        int saveKey;

        for (saveKey = 0; saveKey <= recordCounter; saveKey++) {

            if (initResponses.get(String.valueOf(saveKey)) == null) {

                ServiceLocator.getSessionStartController().requestInitWithOrder(false, String.valueOf(saveKey));
                return;
            }
        }
    }

    /**
     * Cancels any running capture and deletes the files stored under this sessionName.
     */
    private void disableRecordingIfNotAllowed() {
        if (!isRecordingEnabled()) {
            ServiceLocator.getVideoRecorder().cancelVideoCapture();
            ServiceLocator.getVideoRecorder().deleteSessionFiles(sessionName);
        }
    }

    private void clearAnalyticsIfNotAllowed() {
        if (!isAnalyticsEnabled()) {
            ServiceLocator.getEventTracker().clearSessionEvents();
        }
    }

    /**
     * Only acts while startTimestamp is 0, so later calls do nothing; saveSession leaves
     * startTimestamp non-zero, so the check is requested only once per instance.
     */
    public void initializeSession() {

        long now = System.currentTimeMillis();

        if (startTimestamp == 0) {

            Logger.log(-1, "d", "First start setup");
            ServiceLocator.getSessionStartController().requestCheck(false);
            viewStartTimes = new HashMap<>();
            startTimestamp = now;
        }
    }

    /**
     * Logs the activity's start view, keeps the activity for getActivity and getRootView, then
     * records the current connection, rendering mode, tracking mode and display rotation at the
     * moment the activity appears.
     */
    public void onActivityStarted(Activity activity) {

        String activityName = ActivityNameResolver.getActivityName(activity);
        addViewEvent(activityName, "activity", "start");
        weakActivity = new WeakReference<>(activity);
        recordConnectionEvent();
        recordRenderingModeEvent();
        recordEventTrackingModeEvent();

        long now = System.currentTimeMillis();
        addDisplayRotationEvent(activity, now);
    }

    /**
     * This method does not check isSaving, unlike most add methods. The duration is computed
     * before a "start" is stored, so a start's own event always carries -1.
     */
    public void addViewEvent(@NotNull String viewName, @ViewType String viewType, @ViewState String viewState) {

        long timestamp = System.currentTimeMillis();

        long duration = getViewDuration(timestamp, viewName, viewState);

        // Save start time of the last view for later duration calculation
        if (viewState.equals("start")) {
            // Overwrites any earlier start for the same name, so later durations count from the
            // most recent start.
            viewStartTimes.put(viewName, timestamp);
        }

        ActiveView event = new ActiveView(timestamp, viewName, viewType, viewState, duration);
        activeViews.add(event);

        ServiceLocator.getEventTracker().trackScreenView(event.getId(), viewName, duration, viewType, viewState);
    }

    /**
     * Maps the current display rotation to an orientation value; reverse portrait is
     * reported as portrait.
     */
    public void addDisplayRotationEvent(Activity activity, long now) {

        int actualScreenOrientation;

        // ROTATION_180 and any value not listed also map to PORTRAIT.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {

            case Surface.ROTATION_0:
                actualScreenOrientation = Orientation.PORTRAIT;
                break;
            case Surface.ROTATION_180:
                actualScreenOrientation = Orientation.PORTRAIT;
                break;
            case Surface.ROTATION_90:
                actualScreenOrientation = Orientation.LANDSCAPE_90;
                break;
            case Surface.ROTATION_270:
                actualScreenOrientation = Orientation.LANDSCAPE_270;
                break;
            default:
                actualScreenOrientation = Orientation.PORTRAIT;
                break;
        }

        // The event is built even during a save, but it is only appended when no save is running.
        if (!isSaving.get()) {
            ListUtils.addToListIfValueIsNotOnListEnd(orientationEvents, new OrientationEvent(now, actualScreenOrientation));
        }
    }

    /**
     * Adds an orientation event only when the activity's requested orientation follows the sensor
     */
    public void addRequestedOrientationEvent(final Activity activity, final int screenOrientation, long now) {

        // Here screenOrientation is stored as the caller gives it, with no mapping from display
        // rotation.
        if (
                activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ||
                        activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR ||
                        activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        ) {
            if (!isSaving.get()) {
                ListUtils.addToListIfValueIsNotOnListEnd(orientationEvents, new OrientationEvent(now, screenOrientation));
            }
        }
    }

    public void addClickEvent(ElementSelector selector) {
        if (!isSaving.get()) {
            selectors.add(selector);
            // Errors from click tracking are logged and swallowed, so the selector stays in the
            // list even if tracking fails; the focus methods below have no such guard.
            try {
                ServiceLocator.getEventTracker().trackElementSelection("click", selector);
            } catch (Exception e) {
                ErrorLogger.logException(-1, "d", e);
            }
        }
    }

    public void addFocusGainEvent(ElementSelector selector) {

        if (!isSaving.get()) {
            // Overwritten on every focus gain, for any selector.
            focusStartTimestamp = System.currentTimeMillis();
            selectors.add(selector);
            ServiceLocator.getEventTracker().trackElementSelection("focus", selector);
        }
    }

    public void addFocusLostEvent(ElementSelector selector) {

        long now = System.currentTimeMillis();

        if (!isSaving.get()) {
            // The duration counts from focusStartTimestamp, which the latest addFocusGainEvent
            // set.
            selector.setDuration(now - focusStartTimestamp);
            selectors.add(selector);
            ServiceLocator.getEventTracker().trackElementSelection("focus", selector);
        }
    }

    public void addMultitouchEvent(MultiTouchEvent multitouch) {
        if (!isSaving.get()) {
            multitouches.add(multitouch);
        }
    }

    public void addKeyboardEvent(KeyboardEvent keyboardEvent) {
        if (!isSaving.get()) {
            keyboardEvents.add(keyboardEvent);
        }
    }

    public void addInterceptedRequest(InterceptedRequest request) {
        if (!isSaving.get()) {
            interceptedRequests.add(request);
        }
    }

    public void addConnectionEvent(ConnectionEvent connectionEvent) {
        if (!isSaving.get()) {
            connectionEvents.add(connectionEvent);
        }
    }

    public void addRenderingModeEvent(RenderingModeEvent renderingModeEvent) {
        if (!isSaving.get()) {
            renderingModeEvents.add(renderingModeEvent);
        }
    }

    public void addEventTrackingModeEvent(EventTrackingModeEvent event) {
        if (!isSaving.get()) {
            eventTrackingModeEvents.add(event);
        }
    }

    /**
     * Reads the last orientation event, so the list must not be empty, or ArrayList.get(-1)
     * throws. Codes 0 to 3 map to multiples of 90, for example 1 to 90; any other code gives 0.
     */
    public int getCurrentRotationDegrees() {
        int currentOrientation = orientationEvents.get(orientationEvents.size() - 1)
                .getOrientation();
        int degrees = 0;

        switch (currentOrientation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
        }

        return degrees;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * Needs an activity already stored, still reachable and with a decor view; if any of these is
     * missing, a null dereference throws.
     */
    public View getRootView() {
        return this.weakActivity.get().getWindow().peekDecorView().getRootView();
    }

    /**
     * Returns null both before the first activity start and after the activity has been collected.
     */
    public Activity getActivity() {
        if (weakActivity == null) {
            return null;
        }

        return weakActivity.get();
    }

    /**
     * Sets the video start timestamp only if it has not been set yet.
     */
    public void setVideoStartTimestamp(long videoStartTimestamp) {
        if (this.videoStartTimestamp == 0) {
            this.videoStartTimestamp = videoStartTimestamp;
        }
    }

    /**
     * Builds the recording from the current lists, writes it to the file for the current
     * recordCounter, and increments the counter. A save that is not final then starts a fresh
     * record; a final save marks the session as closing.
     */
    public void saveSession(boolean isFinal, float screenX, float screenY) {

        isSaving.set(true);

        Size size = SdkPreferences.getSdkVideoSize();

        // The duration is the time since startTimestamp; for example, a start at 10000 and a save
        // at 70000 give 60000.
        SessionRecording sessionRecording = new SessionRecording(multitouches, selectors,
                activeViews, orientationEvents, keyboardEvents, interceptedRequests,
                connectionEvents, renderingModeEvents, eventTrackingModeEvents,
                ServiceLocator.getEventTracker().getSessionCustomEvents(sessionName, recordCounter), startTimestamp,
                System.currentTimeMillis() - startTimestamp, videoStartTimestamp,
                screenX, screenY, size.getWidth(), size.getHeight(), RecordingConfig.getBitrate(), RecordingConfig.getFramerate());

        // The frame-rate snapshot is reset here, so each log covers one record.
        Logger.log(-1, "SessionFrameMetrics", FrameRateMonitor.snapshotAndReset().toString());

        // The file name uses the counter value before the increment below, so record 0 goes to key
        // "0".
        File destination = FileStorage.recordFile(true, sessionName, String.valueOf(recordCounter));

        String sessionRecordingJson = sessionRecording.toJson().toString();
        FileStorage.writeToFile(sessionRecordingJson, destination);
        Logger.log(-1, "d", String.format("Saving session to path=[%s]", destination.getPath()));
        Logger.log(-1, "d", "Serialized data:\n" + sessionRecordingJson);

        // From here on, recordCounter names the record being captured next.
        recordCounter++;

        if (!isFinal) {

            if (checkResponse != null) {

                // Runs after the increment, so the scan also covers the key of the record that is
                // just starting.
                requestMissingInitResponse();
            }

            // Reset arrays
            startTimestamp = System.currentTimeMillis();
            // Reset so setVideoStartTimestamp accepts the next video's start.
            videoStartTimestamp = 0;
            activeViews = new ArrayList<>();
            selectors = new ArrayList<>();
            keyboardEvents = new ArrayList<>();
            multitouches = new ArrayList<>();
            interceptedRequests = new ArrayList<>();
            // These four state lists are rebuilt by ListUtils from the old list and the new
            // startTimestamp rather than emptied, unlike the event lists above.
            orientationEvents = ListUtils.reinitializeListWithLastValueWithTime(orientationEvents, startTimestamp);
            connectionEvents = ListUtils.reinitializeListWithLastValueWithTime(connectionEvents, startTimestamp);
            renderingModeEvents = ListUtils.reinitializeListWithLastValueWithTime(renderingModeEvents, startTimestamp);
            eventTrackingModeEvents = ListUtils.reinitializeListWithLastValueWithTime(eventTrackingModeEvents, startTimestamp);
        } else {

            // Nothing is reset on the final save; the lists keep the saved data.
            isClosing = true;
        }

        // The flag is cleared only once the file is written and the lists are replaced, so no
        // event goes into the lists being serialized or reset.
        isSaving.set(false);
    }

    public boolean isClosing() {
        return isClosing;
    }

    /**
     * Requests a check response, or the missing init responses when a check response is already present.
     */
    public void requestCheckResponse(String recordOrder) {

        // With no check response yet it asks for one; otherwise it continues the chain of init
        // requests for records that lack one.
        if (checkResponse == null) {

            ServiceLocator.getSessionStartController().requestCheck(false);
        } else {

            requestMissingInitResponse();
        }
    }

    public void setCheckResponse(@NonNull CheckResponse response) {

        checkResponse = response;
        // The response is also written to the session's check response file.
        FileStorage.writeToFile(response.toJson(), FileStorage.getCheckResponseFile(true, sessionName));
        // Called after the check response is stored, so isRecordingEnabled and isAnalyticsEnabled
        // read the new response.
        disableRecordingIfNotAllowed();
        clearAnalyticsIfNotAllowed();
    }


    public CheckResponse getCheckResponse() {

        return checkResponse;
    }

    /**
     * Stores the response under saveKey. sessionId is replaced by the sid of whichever response
     * arrives last. The response is written to its file. saveKey must parse as an integer, or
     * Integer.valueOf throws NumberFormatException.
     */
    public void addInitResponse(@NonNull InitResponse response, String saveKey) {

        initResponses.put(saveKey, response);

        sessionId = response.getSid();

        FileStorage.writeToFile(response.toJson().toString(),
              FileStorage.getInitResponseFile(true, sessionName, saveKey));

        // Request analytics for previous sessions
        if (Integer.valueOf(saveKey) < recordCounter) {

            File previousSession = FileStorage.recordFile(false, sessionName, saveKey);

            if (FileStorage.readFile(previousSession) != null) {

                ServiceLocator.getSessionUploader().uploadRecordingSession(sessionName, false, saveKey);
            }
        }

        // Continues the chain with the next missing key, if any.
        requestMissingInitResponse();
    }

    public InitResponse getInitResponse(String saveKey) {

        return initResponses.get(saveKey);
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * JELLY_BEAN_MR2 is API level 18.
     */
    public boolean isRecordingEnabled() {

        // Without a check response recording counts as allowed; the platform and storage
        // conditions must still both hold.
        return
                (checkResponse == null || checkResponse.isRecordingAllowed()) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    FileStorage.isStorageAvailable();
    }

    public boolean isAnalyticsEnabled() {

        return (checkResponse == null || checkResponse.isAnalyticsAllowed()) && FileStorage.isStorageAvailable();
    }

    /**
     * Checks the record currently being captured, whose key equals recordCounter; without a check
     * response it is false even when an init response is stored.
     */
    public boolean hasCurrentInitResponse() {
        return checkResponse != null && initResponses.get(String.valueOf(recordCounter)) != null;
    }

    public boolean hasInitResponseFor(int recordOrder) {
        return checkResponse != null && initResponses.get(String.valueOf(recordOrder)) != null;
    }

    public boolean hasInitResponseForKey(String recordOrder) {
        return checkResponse != null && initResponses.get(recordOrder) != null;
    }

    /**
     * This method and isAnalyticsOnlyOrder both need an init response for the order and differ
     * only on isRecordingEnabled, so at most one of them is true.
     */
    public boolean isRecordingOrderEnabled(int recordOrder) {

        return hasInitResponseFor(recordOrder) && isRecordingEnabled();
    }

    public boolean isAnalyticsOnlyOrder(int recordOrder) {

        return hasInitResponseFor(recordOrder) && !isRecordingEnabled();
    }

    public int getRecordCounter() {
        return recordCounter;
    }

    public boolean isBackgroundSession() {
        return isBackgroundSession;
    }

    @Override
    public String toString() {

        return "SessionInstance{" +
                "activeViews=" + activeViews +
                ", selectors=" + selectors +
                ", keyboard_events" + keyboardEvents +
                ", multitouches=" + multitouches +
                ", orientation_events=" + orientationEvents +
                ", intercepted_Requests=" + interceptedRequests +
                ", weakActivity=" + weakActivity +
                ", sessionName='" + sessionName + '\'' +
                ", start=" + startTimestamp +
                ", videoStart=" + videoStartTimestamp +
                ", checkResponse=" + checkResponse +
                ", initResponses=" + initResponses +
                ", isClosing=" + isClosing +
                ", recordCounter=" + recordCounter +
                ", isBackgroundSession=" + isBackgroundSession +
                '}';
    }
}
