/*
 * Holds the live recording session and routes lifecycle, view-state, input and network events into
 * it. An event is dropped when no session exists or when the event tracker's mode does not allow
 * that kind of event. The controller also keeps weak-reference lists of views to include or
 * exclude, plus a set of excluded classes that starts with EditText and WebView. closeSession
 * flushes the tracker, clears the stored play URL and moves the session into sessionsByKey through
 * cleanSession. It then asks the video recorder to build the video, after which startSession can
 * create a fresh session. Lookups by name fall back to the live session when no closed session
 * matches.
 */
package app.recording.core.session;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import app.core.ViewState;
import app.core.ViewType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import app.core.services.ServiceLocator;
import app.network.intercept.InterceptedRequest;
import analytics.event.tracking.EventTracker;
import api.request.CheckResponse;
import api.request.InitResponse;
import app.capture.overlay.ActivityNameResolver;
import app.image.display.Logger;
import app.image.display.SdkPreferences;
import app.replay.session.events.ConnectionEvent;
import app.replay.session.events.ElementSelector;
import app.replay.session.events.EventTrackingModeEvent;
import app.replay.session.events.KeyboardEvent;
import app.replay.session.events.MultiTouchEvent;
import app.replay.session.events.RenderingModeEvent;

public class RecordingController
{
    public final String logTag = RecordingController.class.getSimpleName();
    public SessionInstance session;
    /**
     * Closed sessions keyed by session name. Only cleanSession adds entries and nothing in this
     * class removes them. A later session with the same name replaces the earlier entry.
     */
    public HashMap<String, SessionInstance> sessionsByKey = new HashMap<>();
    /**
     * Weak references let excluded views be garbage-collected. Cleared references are not pruned
     * here; removeWeakView just skips them.
     */
    public List<WeakReference<View>> excludedViewRefs = new ArrayList<>();
    public List<WeakReference<View>> includedViewRefs = new ArrayList<>();
    /**
     * A set, so excluding a class twice has no extra effect; addIncludedClass removes from it.
     */
    public Set<Class> excludedClasses = new HashSet<>();
    public EventTracker eventTracker;
    /**
     * Last rotation read from a session. It starts at 0 and is what getRotationDegrees returns
     * while no session exists.
     */
    public int lastRotationDegrees;



    public RecordingController()
    {
        eventTracker = ServiceLocator.getEventTracker();
        // These defaults can be lifted with addIncludedClass, which removes a class from this set.
        excludedClasses.add(EditText.class);
        excludedClasses.add(WebView.class);
    }



    public void startSession()
    {
        // A call while a session already exists keeps that session. Otherwise the tracker's
        // session-finished state is cleared before the new instance is created and initialized.
        if (session == null)
        {
            ServiceLocator.getEventTracker().clearSessionFinished();
            session = new SessionInstance(false);
            session.initializeSession();
        }
    }



    public boolean hasSession()
    {
        return (session != null);
    }



    public void onActivityResumed(Activity activity)
    {
        if (session == null)
            return;

        session.onActivityStarted(activity);
    }



    public void onActivityPaused(Activity activity)
    {
        if (session == null)
            return;

        // A pause records a display rotation event stamped with the current wall-clock time.
        session.addDisplayRotationEvent(activity, System.currentTimeMillis());
    }



    public void onOrientationChanged(Activity activity, int orientation)
    {
        if (session == null)
            return;

        session.addRequestedOrientationEvent(activity, orientation, System.currentTimeMillis());
    }



    public void logActivityState(Activity activity, @ViewState String state)
    {
        logViewState(ActivityNameResolver.resolveName(activity), "activity", state);
    }



    public void logFragmentState(Fragment fragment, @ViewState String state)
    {
        logViewState(ActivityNameResolver.resolveName(fragment), "fragment", state);
    }



    /**
     * Drops the event unless a session exists and interaction tracking is enabled. The activity
     * and fragment variants pass their resolved name with the type "activity" or "fragment".
     */
    public void logViewState(String name, @ViewType String type, @ViewState String state)
    {
        if ((session == null) || !eventTracker.isInteractionTrackingEnabled())
            return;

        session.addViewEvent(name, type, state);
    }



    /**
     * Click, focus, multitouch and keyboard events require isFullTracking(). View, connection,
     * mode and request events check isInteractionTrackingEnabled() instead.
     */
    public void addClickSelector(ElementSelector selector)
    {
        if ((session == null) || !eventTracker.isFullTracking())
            return;

        session.addClickEvent(selector);
    }



    public void addFocusGainSelector(ElementSelector selector)
    {
        if ((session == null) || !eventTracker.isFullTracking())
            return;

        session.addFocusGainEvent(selector);
    }



    public void addFocusLostSelector(ElementSelector selector)
    {
        if ((session == null) || !eventTracker.isFullTracking())
            return;

        session.addFocusLostEvent(selector);
    }



    public void logMultitouch(MultiTouchEvent event)
    {
        if ((session == null) || !eventTracker.isFullTracking())
            return;

        session.addMultitouchEvent(event);
    }



    public void logKeyboardEvent(KeyboardEvent event)
    {
        if ((session == null) || !eventTracker.isFullTracking())
            return;

        session.addKeyboardEvent(event);
    }



    public void logConnectionEvent(ConnectionEvent event)
    {
        if ((session == null) || !eventTracker.isInteractionTrackingEnabled())
            return;

        session.addConnectionEvent(event);
    }



    public void logRenderingModeEvent(@NotNull RenderingModeEvent event)
    {
        if ((session == null) || !eventTracker.isInteractionTrackingEnabled())
            return;

        session.addRenderingModeEvent(event);
    }



    public void logEventTrackingMode(@NotNull EventTrackingModeEvent event)
    {
        if ((session == null) || !eventTracker.isInteractionTrackingEnabled())
            return;

        session.addEventTrackingModeEvent(event);
    }



    public void logInterceptedRequest(@NotNull InterceptedRequest request)
    {
        if ((session == null) || !eventTracker.isInteractionTrackingEnabled())
            return;

        session.addInterceptedRequest(request);
    }



    /**
     * Adding the same view twice stores two references. Because removeExcludedView removes only
     * the first match, one reference would remain.
     */
    public void addExcludedView(View view)
    {
        excludedViewRefs.add(new WeakReference<>(view));
    }



    public void removeExcludedView(View view)
    {
        removeWeakView(view, excludedViewRefs);
    }



    public void addIncludedView(View view)
    {
        includedViewRefs.add(new WeakReference<>(view));
    }



    public void removeIncludedView(View view)
    {
        removeWeakView(view, includedViewRefs);
    }



    public void addExcludedClass(Class clazz)
    {
        excludedClasses.add(clazz);
    }



    /**
     * There is no separate include set; including a class only removes it from the excluded set.
     * Including a class that was never excluded does nothing.
     */
    public void addIncludedClass(Class clazz)
    {
        excludedClasses.remove(clazz);
    }



    /**
     * Scans in order, skips cleared references and compares live views with equals. Returning
     * right after list.remove(i) avoids walking indexes that have just shifted.
     */
    private void removeWeakView(View view, List<WeakReference<View>> list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).get() != null && list.get(i).get().equals(view))
            {
                list.remove(i);
                return;
            }
        }
    }



    /**
     * Returns the live list, so changes made by a caller alter this controller's state.
     * getBlacklistedClasses, by contrast, returns a new ArrayList.
     */
    public List<WeakReference<View>> getBlacklistedViews()
    {
        return excludedViewRefs;
    }



    public List<WeakReference<View>> getWhitelistedViews()
    {
        return includedViewRefs;
    }



    public List<Class> getBlacklistedClasses()
    {
        return new ArrayList<>(excludedClasses);
    }



    public void saveSession(boolean isFinal, float x, float y)
    {
        if (session == null)
            return;

        session.saveSession(isFinal, x, y);
    }



    /**
     * Needs a live session, since session is dereferenced without a check. It returns true once
     * any session has been cleaned, because sessionsByKey is never emptied here.
     */
    public boolean isClosingOrHasClosedSessions()
    {
        return (session.isClosing() || (sessionsByKey.size() > 0));
    }



    /**
     * Needs a live session. The session is stored under its own name before the reference is
     * dropped.
     */
    public void cleanSession()
    {
        // put to hashmap
        sessionsByKey.put(session.getSessionName(), session);
        // After this, every method guarded by a session null check does nothing until startSession()
        // creates a new session.
        session = null;

        Logger.log(-1, logTag, "Session cleaned");

        for (Map.Entry entry : sessionsByKey.entrySet())
        {
            Logger.log(-1, logTag, String.format("Session cleaned: hashmapObjects=[%s]", entry.getValue().toString()));
        }
    }



    public SessionInstance getCurrentSession()
    {
        // Looks up an empty name. When nothing is stored under it, the live session is returned,
        // which may be null.
        return getMemoryCachedSession("");
    }



    /**
     * A stored closed session takes precedence over the live one. An unknown name yields the live
     * session, or null when there is none.
     */
    public SessionInstance getMemoryCachedSession(String sessionName)
    {
        SessionInstance instance = sessionsByKey.get(sessionName);
        if (instance == null)
            instance = this.session;
        return instance;
    }



    public boolean hasCurrentSession()
    {
        return !(getCurrentSession() == null);
    }



    /**
     * Example: the session reports 90, so 90 is cached and returned. After the session closes, 90
     * keeps being returned until a new session reports another value.
     */
    public int getRotationDegrees()
    {
        int degrees = lastRotationDegrees;
        if (session != null)
            lastRotationDegrees = degrees = session.getCurrentRotationDegrees();
        return degrees;
    }



    /**
     * With no session, these getters return 0, "" or null rather than throwing.
     */
    public long getSessionStartTimestamp()
    {
        return (session == null) ? 0 : session.getStartTimestamp();
    }



    public String getSessionName()
    {
        return (session == null) ? "" : session.getSessionName();
    }



    /**
     * getRootView, getActivity, requestInitForOrder, isRecordingOrderEnabled, isAnalyticsOnlyOrder
     * and getRecordCounter dereference session directly, so a session must exist before calling
     * them.
     */
    public View getRootView()
    {
        return session.getRootView();
    }



    public Activity getActivity()
    {
        return session.getActivity();
    }



    public void requestInitForOrder(String recordOrder)
    {
        // The order string is passed to the session's check request.
        session.requestCheckResponse(recordOrder);
    }



    public void handleCheckResponse(@NonNull CheckResponse response)
    {
        if (session == null)
            return;

        session.setCheckResponse(response);
    }



    public CheckResponse getCheckResponse()
    {
        return (session == null) ? null : session.getCheckResponse();
    }



    public void handleInitResponse(@NonNull InitResponse initResponse, String key)
    {
        if (session == null)
            return;

        // The response is stored under the given key; it is ignored when no session exists.
        session.addInitResponse(initResponse, key);
    }



    public InitResponse getInitResponse(String key)
    {
        return (session == null) ? null : session.getInitResponse(key);
    }



    public String getLastSid()
    {
        return (session == null) ? null : session.getSessionId();
    }



    public boolean isRecordingEnabled()
    {
        // Both flags are false when no session exists.
        return ((session != null) && session.isRecordingEnabled());
    }



    public boolean isAnalyticsEnabled()
    {
        return ((session != null) && session.isAnalyticsEnabled());
    }



    public boolean hasCurrentInitResponse()
    {
        return (session != null && session.hasCurrentInitResponse());
    }



    public boolean hasInitResponseForKey(String recordOrder)
    {
        return (session != null) && (session.hasInitResponseForKey(recordOrder));
    }



    public boolean isRecordingOrderEnabled(int recordOrder)
    {
        return session.isRecordingOrderEnabled(recordOrder);
    }



    public boolean isAnalyticsOnlyOrder(int recordOrder)
    {
        return session.isAnalyticsOnlyOrder(recordOrder);
    }



    public int getRecordCounter()
    {
        return session.getRecordCounter();
    }



    public void setVideoStartTimestamp(long timestamp)
    {
        if (session == null)
            return;

        session.setVideoStartTimestamp(timestamp);
    }



    public void closeSession(String closeReason)
    {
        Logger.log(-1, logTag, "Closing session");

        // The name is read before cleanSession() clears the session; after that it would be "".
        String sessionName = getSessionName();
        // Timed events are cancelled with the close reason before the flush. The flush gets a
        // crash flag, true only when closeReason equals "crash", and the captured name.
        ServiceLocator.getEventTracker().cancelAllTimedEvents(closeReason);
        ServiceLocator.getEventTracker().flush(true,closeReason.equals("crash"), sessionName);

        // remove playUrl
        InitResponse initResponse = SdkPreferences.getSdkInitResponse();
        // Clears the play URL in the stored SDK init response and writes the response back, when
        // one is stored.
        if (initResponse != null)
        {
            initResponse.setPlayUrl(null);
            SdkPreferences.saveSdkInitResponse(initResponse);
        }

        // put to hashmap
        cleanSession();

        // Uses the name captured before cleanSession, together with the same crash flag.
        ServiceLocator.getVideoRecorder().stopVideoCaptureAndCreateVideo(closeReason.equals("crash"), sessionName, true);

        // The screen lifecycle handler is released as the final step.
        ServiceLocator.getScreenLifecycleHandler().release();
    }


}
