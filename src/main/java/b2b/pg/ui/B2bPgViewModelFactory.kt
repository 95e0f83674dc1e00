/*
 * Builds a `B2bPgViewModel` from the `ObjectFactory` and argument bundle whatever class is
 * requested, casting it to the caller's type parameter.
 */
package b2b.pg.ui

import android.os.Bundle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import core.ObjectFactory

class B2bPgViewModelFactory(
    private val context: ObjectFactory,
    private val args: Bundle?
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        B2bPgViewModel(context, args) as T
}
