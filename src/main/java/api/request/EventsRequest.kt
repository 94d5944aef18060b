/*
 * Holds a mutable list of analytics events to send together.
 */
package api.request

import app.analytics.event.Event

data class EventsRequest(
    var events: ArrayList<Event>
)
