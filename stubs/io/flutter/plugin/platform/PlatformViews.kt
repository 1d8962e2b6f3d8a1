// Stand-in for Flutter's platform views (io.flutter), which no registry serves: the registry keeps
// each factory by its view type, so that a test or the example can create a view as the engine would.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any>?) {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    val factories = mutableMapOf<String, PlatformViewFactory>()

    /**
     * A duplicate type replaces the earlier factory here, unlike Flutter, which keeps the first.
     */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.put(viewTypeId, factory) == null
}
