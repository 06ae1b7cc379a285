/*
 * Lists the stages the update flow can be in.
 */
package dev.talratia.app.update

enum class UpdatePhase { Idle, Checking, Downloading, Ready, Installing, Failed, BrowserOnly }
