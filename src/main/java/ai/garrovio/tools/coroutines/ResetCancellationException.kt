/*
 * A cancellation exception carrying a message and a resetContext flag, which is true unless passed
 * otherwise.
 */
package ai.garrovio.tools.coroutines

import java.util.concurrent.CancellationException

class ResetCancellationException(override val message: String?, val resetContext: Boolean = true) : CancellationException(message) {
    companion object {
        /**
         * True for this exception or any subclass of it, false for any other value.
         */
        fun valueOfMyType(value: Any): Boolean =
            value is ResetCancellationException
    }
}
