package dev.talratia.app.ui.main

import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Строит EdgeMap для текущего изображения в фоне и публикует готовый результат. */
internal class ActiveImageEdgeMap(
    private val worker: CoroutineDispatcher,
    private val build: (BufferedImage, () -> Unit) -> ImageEdgeMap? = ImageEdgeMap.Companion::from
) {

    // Защищает scope, source и job.
    private val lock = Any()

    // Последняя готовая карта для текущего изображения, null пока строится.
    private val mutableMap = MutableStateFlow<ImageEdgeMap?>(null)

    val map: StateFlow<ImageEdgeMap?> = mutableMap.asStateFlow()

    // Scope, в котором запускается построение; задается в start.
    private var scope: CoroutineScope? = null

    // Изображение, для которого строится карта.
    private var source: BufferedImage? = null

    // Текущее построение; отменяется при смене изображения.
    private var job: Job? = null

    // Запоминает scope только при первом вызове и запускает построение.
    fun start(scope: CoroutineScope) {
        synchronized(lock) {
            // Later calls are ignored; an image set before start is only built here.
            if (this.scope == null) {
                this.scope = scope
                rebuild()
            }
        }
    }

    // При смене изображения отменяет старое построение и сбрасывает карту.
    fun setImage(image: BufferedImage?) {
        synchronized(lock) {
            // Same image again keeps the current map and job; a new image, or null, restarts from
            // scratch.
            if (source != image) {
                job?.cancel()
                source = image
                // Cleared under lock, so observers never see the old image's map alongside the new
                // source.
                mutableMap.value = null
                rebuild()
            }
        }
    }

    private fun rebuild() {
        // A null image builds nothing and leaves the map null.
        val image = source ?: return
        val scope = scope
        // Before start scope is null, so job stays null and the build waits for start.
        job = scope?.launch(worker) {
            val context = currentCoroutineContext()
            // build получает точку отмены для проверки во время долгого построения.
            val map = build(image) { context.ensureActive() }
            // Под lock проверяем отмену и актуальность изображения перед публикацией.
            synchronized(lock) {
                // Отмененное построение не публикует результат.
                context.ensureActive()
                // Публикуем только если изображение не сменилось.
                if (source === image) {
                    // A null result from build is also published.
                    mutableMap.value = map
                }
            }
        }
    }
}
