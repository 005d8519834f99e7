package ai.garrovio.tools.multithread

import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun <A, B> Iterable<A>.mapParallel(
    dispatcher: CoroutineDispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
    limitedParallelism: Int = 16,
    f: suspend (A) -> B
): List<B> = coroutineScope{
    // the unconfined dispatcher cannot be limited, so it is used as is
    val limitedParallelismDispatcher = if(dispatcher == Dispatchers.Unconfined) dispatcher else dispatcher.limitedParallelism(limitedParallelism)
    // Results keep input order; the first failure cancels the other tasks and is rethrown by
    // coroutineScope.
    map { async(limitedParallelismDispatcher) { f(it) } } // create the tasks in _this_ thread
        .awaitAll()
}

suspend fun <A, B> Iterable<A>.chunkedMapParallel (
    dispatcher: CoroutineDispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
    limitedParallelism: Int = 16,
    chunkSize: Int = 2,
    f: suspend (A) -> B
): List<B> = coroutineScope{
    // the unconfined dispatcher cannot be limited, so it is used as is
    val limitedParallelismDispatcher = if(dispatcher == Dispatchers.Unconfined) dispatcher else dispatcher.limitedParallelism(limitedParallelism)
    // Five items with chunkSize 2 give chunks of 2, 2 and 1, so three tasks; chunkSize must be
    // positive.
    chunked(chunkSize).map { chunk ->
        async(limitedParallelismDispatcher) {
            // Items inside one chunk run one after another.
            chunk.map { f(it) }
        }
    }.awaitAll().flatten()
}
