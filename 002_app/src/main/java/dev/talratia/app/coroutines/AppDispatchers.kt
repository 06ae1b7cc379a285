/*
 * Holds injectable coroutine dispatchers; io defaults to Dispatchers.IO unless another is passed.
 */
package dev.talratia.app.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

data class AppDispatchers(
    val io: CoroutineDispatcher = Dispatchers.IO,
)
