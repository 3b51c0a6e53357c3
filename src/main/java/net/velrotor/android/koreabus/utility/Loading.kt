/*
 * Runs a block on a named background thread and then an optional follow-up on the main thread. The
 * instance stays in a caller-supplied collection while it runs. then() must be called before
 * start(). interrupt() cancels either step, and the instance removes itself from the store after
 * the main-thread step or when it finds it was cancelled.
 */
package net.velrotor.android.koreabus.utility

import android.os.Handler
import android.os.Looper

class Loading(val name: String = "Loading", private val runOnBackground: () -> Unit) {
    private var thread: Thread? = null
    private var interrupted = false
    private var runOnMain: (() -> Unit)? = null

    fun then(runOnMain: () -> Unit): Loading {
        this.runOnMain = runOnMain
        return this
    }

    fun start(store: MutableCollection<Loading>) {
        // An interrupted Loading cannot be started again.
        if (interrupted) return

        thread = Thread({
            runOnBackground()
            if (Thread.interrupted() || interrupted) {
                store.remove(this)
                return@Thread
            }
            runOnMain?.let {
                Handler(Looper.getMainLooper()).post {
                    if (Thread.interrupted() || interrupted) {
                        store.remove(this)
                        return@post
                    }
                    it()
                    // Marks this instance as finished so that a later start() is ignored.
                    this.interrupt()
                    store.remove(this)
                }
            }
        }, name).apply { start() }
        store.add(this)
    }

    fun interrupt() {
        interrupted = true
        thread?.interrupt()
        thread = null
    }
}
