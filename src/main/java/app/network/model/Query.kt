/*
 * Holds one query parameter as a name and string value; numeric constructors store the value's
 * toString() form.
 */
package app.network.model

data class Query (
    val name: String,
    val value: String,
) {
    constructor(name:String, value:Int) : this(name, value = value.toString())
    constructor(name:String, value:Long) : this(name, value = value.toString())
    constructor(name:String, value:Float) : this(name, value = value.toString())
}
