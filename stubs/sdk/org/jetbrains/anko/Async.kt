// Stand-in for Anko's doAsync / uiThread (org.jetbrains.anko), not the real Anko library: the
// block runs on a background executor, uiThread hands its block to the main looper.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()
private val mainHandler = Handler(Looper.getMainLooper())

/** The receiver of a doAsync block; uiThread is called on it. */
class AnkoAsyncContext<T> internal constructor()

/** Runs task on a background thread; a throwable it lets out is printed, as Anko's default does. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext<T>()
    return backgroundExecutor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    })
}

/**
 * Runs f on the main thread: at once when already there, else posted to the main looper. f takes
 * no argument, so an `it` inside it is the caller's enclosing `it`, as the callers use it.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f()
    } else {
        mainHandler.post(f)
    }
}
