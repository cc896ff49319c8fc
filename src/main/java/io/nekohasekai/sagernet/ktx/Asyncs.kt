/*
 * Coroutine helpers. The runOn* functions start fire-and-forget jobs: the GlobalScope ones are
 * tied to no screen and outlive it, while runOnLifecycleDispatcher ends with its owner.
 * onMainDispatcher and onDefaultDispatcher suspend the caller, run the block on that thread and
 * return its result.
 */
package io.nekohasekai.sagernet.ktx

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun runOnDefaultDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Default, block = block)

/**
 * Main.immediate runs the block at once, without dispatching, when the caller is already on the
 * main thread.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun runOnMainDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Main.immediate, block = block)

/** Runs [block] off the main thread, cancelled with the owner's lifecycle. */
fun LifecycleOwner.runOnLifecycleDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    lifecycleScope.launch(Dispatchers.Default, block = block)

suspend fun <T> onMainDispatcher(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main.immediate, block)

suspend fun <T> onDefaultDispatcher(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Default, block)
