/*
 * Hands image and markup state to SnapperMcpStateStore on the IO dispatcher, so callers never wait
 * on the store. Callers queue Publish or Clear commands in a conflated channel, and start launches
 * the single consumer that applies them to the store in turn. A burst of updates collapses to the
 * newest unread command.
 */
package dev.talratia.app.mcp

import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.ui.main.ImageDocumentSnapshot
import dev.talratia.app.ui.main.ImageSpec
import dev.talratia.app.ui.main.MarkupElement
import dev.talratia.app.ui.main.MarkupSnapshot
import java.awt.Color
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class McpStatePublisher(
    private val stateStore: SnapperMcpStateStore,
    private val appDispatchers: AppDispatchers,
) {
    /**
     * Conflated, so trySend never fails and a newer command replaces an unread one, even a Clear.
     */
    private val commands = Channel<Command>(Channel.CONFLATED)
    private var publisherJob: Job? = null

    fun start(scope: CoroutineScope) {
        // A second start call does nothing, so there is never more than one consumer.
        if (publisherJob != null) {
            return
        }
        publisherJob = scope.launch(appDispatchers.io) {
            for (command in commands) {
                when (command) {
                    Command.Clear -> {
                        stateStore.clear()
                    }

                    is Command.Publish -> {
                        stateStore.publish(
                            snapshot = command.snapshot,
                            elements = command.elements,
                            spec = command.spec,
                            color = command.color,
                            source = command.source,
                        )
                    }
                }
            }
        }
    }

    fun publish(document: ImageDocumentSnapshot?, markup: MarkupSnapshot, source: String) {
        commands.trySend(
            Command.Publish(
                snapshot = document?.image,
                elements = markup.elements.toList(),
                spec = document?.spec ?: ImageSpec(width = 0, height = 0, density = 0.0f),
                color = markup.color,
                source = source,
            ),
        )
    }

    fun clear() {
        commands.trySend(Command.Clear)
    }

    private sealed interface Command {
        data object Clear : Command

        data class Publish(
            val snapshot: BufferedImage?,
            val elements: List<MarkupElement>,
            val spec: ImageSpec,
            val color: Color,
            val source: String,
        ) : Command
    }
}
