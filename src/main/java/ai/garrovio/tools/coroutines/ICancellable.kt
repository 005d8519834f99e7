package ai.garrovio.tools.coroutines

import kotlin.coroutines.cancellation.CancellationException

/**
 * Interface helps to handle open cancel API
 */
public interface ICancellable {

	/**
	 * Represents value fo cancellation context
	 */
	public val context: String

	/**
	 * Cancellation lambda api
	 */
	@Throws(CancellationException::class)
	public fun cancel(cancellationReason: String? = null, anotherInstance: ICancellable? = null)
}
