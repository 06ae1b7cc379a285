/*
 * Names which of two points, START or END, is being dragged.
 */
package dev.talratia.app.ui.main

enum class DraggingPointType { START, END }
