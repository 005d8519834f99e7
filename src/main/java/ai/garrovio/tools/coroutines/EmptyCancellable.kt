/*
 * A do-nothing ICancellable whose cancel ignores both arguments and returns immediately.
 */
package ai.garrovio.tools.coroutines

public object EmptyCancellable : ICancellable {
	override val context: String = "Empty Cancellable Job"
	override fun cancel(cancellationReason: String?, anotherInstance: ICancellable?) = Unit
}
