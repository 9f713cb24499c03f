/*
 * Defines an abstract coroutine dispatcher that can also be closed. Its companion key looks up the
 * CoroutineDispatcher element in a context and returns it only if it is this subtype, and null
 * otherwise.
 */
package unnamed

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.AbstractCoroutineContextKey

public abstract class CloseableCoroutineDispatcher() : CoroutineDispatcher(), Closeable {

  @ExperimentalStdlibApi
  public companion object Key : AbstractCoroutineContextKey<CoroutineDispatcher,
      CloseableCoroutineDispatcher>(CoroutineDispatcher, { it as? CloseableCoroutineDispatcher })
}
