package pro.norritix.shared

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * "Poll changed" bus: POLL_UPDATE emits the poll id; an open poll view collects it and reloads.
 * The buffer keeps a burst of updates from suspending the chat handler.
 */
object PollUpdates : MutableSharedFlow<Int> by MutableSharedFlow(extraBufferCapacity = 16)
