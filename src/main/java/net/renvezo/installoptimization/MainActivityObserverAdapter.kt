/*
 * Wraps a one-argument Kotlin function as a LiveData Observer that passes each value to it, and
 * treats two wrappers as equal when they hold equal functions, so the same function counts as the
 * same observer.
 */
package net.renvezo.installoptimization

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class MainActivityObserverAdapter(
    private val function: Function1<Any?, Unit>
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            getFunctionDelegate() == other.getFunctionDelegate()
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }
}
