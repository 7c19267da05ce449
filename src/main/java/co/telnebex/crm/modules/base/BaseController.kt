/*
 * Holds the latest Rx subscription so cleanUpResource can dispose it.
 */
package co.telnebex.crm.modules.base

import io.reactivex.disposables.Disposable

abstract class BaseController {
    protected lateinit var lastRequest: Disposable

    fun cleanUpResource() {
        lastRequest.dispose()
    }
}
