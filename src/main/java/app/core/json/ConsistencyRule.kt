package app.core.json

/**
 * One key of a stored JSON object: [optional] keys may be absent, the others must be present.
 */
class ConsistencyRule(val name: String, val optional: Boolean)
