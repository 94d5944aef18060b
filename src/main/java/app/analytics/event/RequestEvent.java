/*
 * Turns an intercepted network request into a "request" analytics event. The request's URL,
 * converted to text, becomes the value, and its duration and screen name are copied over as they
 * are.
 */
package app.analytics.event;

import app.core.services.ServiceLocator;
import app.network.intercept.InterceptedRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class RequestEvent extends Event {
    public RequestEvent(@NotNull InterceptedRequest request, @Nullable JSONObject params) {
        super("request", params);
        this.setType("request");
        this.setValue(String.valueOf(request.getUrl()));
        // Time is stored relative to the registry's start time
        this.setTime(request.getTime() - ServiceLocator.getStartTime());
        this.setDuration(request.getDuration());
        this.setScreenName(request.getScreenName());
    }
}
