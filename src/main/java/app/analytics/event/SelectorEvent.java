/*
 * Records a UI element selection as an analytics event whose type is supplied by the caller. Id,
 * screen, view name and duration come from the selector, and its selector, view and activity names
 * are appended to the event's element list in that order.
 */
package app.analytics.event;

import app.replay.session.events.ElementSelector;

import app.core.services.ServiceLocator;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class SelectorEvent extends Event {
    public SelectorEvent(@NotNull String selectorType, @NotNull ElementSelector inputElement, @Nullable JSONObject params) {
        super("Selector", params);

        this.setType(selectorType);
        this.setId(inputElement.getId());
        this.setScreenName(inputElement.getActivityName());
        this.setValue(inputElement.getViewName());
        this.setDuration(inputElement.getDuration());

        // The names are added to the list returned here and the list is never set back, so they
        // only reach the event if that list is the event's own.
        List<String> elements = this.getElements();

        elements.add(inputElement.getSelectorName());
        elements.add(inputElement.getViewName());
        elements.add(inputElement.getActivityName());

        // The timestamp is taken at construction, not from the selector: with a start time of 1000
        // and a current time of 4500, the stored time is 3500.
        this.setTime(System.currentTimeMillis() - ServiceLocator.getStartTime());
    }
}
