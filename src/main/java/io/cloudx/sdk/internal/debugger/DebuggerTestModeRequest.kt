package io.cloudx.sdk.internal.debugger

/**
 * The debugger's pending one-shot "force test mode" request for one init sequence: taken from the
 * store on first read, so every retry of the sequence sends the same value.
 */
internal class DebuggerTestModeRequest(store: () -> DebuggerTestModeStore?) {
    val forceTestMode: Boolean? by lazy { store()?.consumeForFetch().also { MediationDebugger.requestedAtInit = it } }
}
