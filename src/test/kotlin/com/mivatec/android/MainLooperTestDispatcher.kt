// TestDispatcher can only be extended from inside its library; the suppression lifts that here.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.mivatec.android

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * The rule's dispatcher for composition coroutines (LaunchedEffect, produceState). Compose's
 * default test dispatcher runs a coroutine on whichever thread resumes it, so after
 * withContext(Dispatchers.IO) an effect, and the frame that it starts, ran on a worker thread
 * beside the main one. This one hands every start and resumption to the main looper, as the
 * app's own dispatcher does; delays keep the test clock.
 */
class MainLooperTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        val done = AtomicBoolean()
        val once = Runnable { if (done.compareAndSet(false, true)) block.run() }
        // The main looper runs it during a test; the scheduler, while the rule's teardown holds
        // the main thread and waits for its coroutines.
        scheduler.registerEvent(this, 0, once, context) { done.get() }
        Handler(Looper.getMainLooper()).post(once)
    }
}
