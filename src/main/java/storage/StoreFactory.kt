/*
 * A zero-argument function whose behaviour depends on kind. With kind 0, it casts arg to a
 * property delegate and returns the file datastore/FlutterSharedPreferences.preferences_pb under
 * the application files directory. With any other kind, it sends arg as a ChannelMessage through
 * the owner binding's sink and returns Unit.
 */
package storage

import android.content.Context
import app.binding.ChannelBinding
import app.channel.ChannelMessage
import app.sink.MessageSink
import java.io.File
import kotlin.properties.ReadOnlyProperty
import kotlin.jvm.internal.Lambda

class StoreFactory(val kind: Int, val owner: Any?, val arg: Any?) :
    Lambda<Any?>(0), Function0<Any?> {
        override fun invoke(): Any? =
            when (kind) {
                0 -> {
                    val context = owner as Context
                    // Throws ClassCastException when arg is not the data store's property delegate.
                    arg as ReadOnlyProperty<*, *>
                    val fileName = "FlutterSharedPreferences" + ".preferences_pb"
                    File(context.applicationContext.filesDir, "datastore/$fileName")
                }

                else -> {
                    ((owner as ChannelBinding).sink as MessageSink).send(arg as ChannelMessage)
                    Unit
                }
            }
    }
