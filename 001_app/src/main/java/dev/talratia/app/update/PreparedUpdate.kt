/*
 * Contract for an update that is launched, then committed or discarded on close.
 */
package dev.talratia.app.update

interface PreparedUpdate : AutoCloseable {
    fun launch()
    fun commit()
}
