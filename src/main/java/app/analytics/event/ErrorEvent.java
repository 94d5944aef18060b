/*
 * Builds an analytics event of type "error" for a crash: the screen current at the time is
 * recorded, and the full stack trace is carried as the event's value.
 */
package app.analytics.event;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class ErrorEvent extends Event {

    public ErrorEvent(@NotNull String crashStackTrace, @NotNull String currentScreenName, @Nullable JSONObject params) {
        super("", params);
        this.setType("error");
        setScreenName(currentScreenName);
        setValue(crashStackTrace);
    }
}
