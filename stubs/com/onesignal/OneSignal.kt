// Stand-in for the OneSignal push SDK (a push-notification service, not reachable here): keeps the set-up, the e-mail and the notifications posted.
package com.onesignal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.UUID

object OneSignal {
    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    class Builder internal constructor(val context: Context) {
        var inFocusDisplay = OSInFocusDisplayOption.InAppAlert
            private set
        var unsubscribeWhenDisabled = false
            private set

        fun inFocusDisplaying(option: OSInFocusDisplayOption) = apply { inFocusDisplay = option }
        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = apply { unsubscribeWhenDisabled = set }
        fun init() { initialized = this }
    }

    interface PostNotificationResponseHandler {
        fun onSuccess(response: JSONObject?)
        fun onFailure(response: JSONObject?)
    }

    /** The builder of the last init(), null before any. */
    @JvmStatic var initialized: Builder? = null
        private set
    @JvmStatic var emailAddress: String? = null
        private set
    /** Every notification posted, in order. */
    @JvmField val posted: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    @JvmStatic fun startInit(context: Context) = Builder(context)

    @JvmStatic fun setEmail(email: String) { emailAddress = email }

    /** Records the notification; the handler gets an id and the number of player ids it names. */
    @JvmStatic fun postNotification(json: JSONObject, handler: PostNotificationResponseHandler?) {
        posted.add(json)
        val ids = json.optJSONArray("include_player_ids") ?: JSONArray()
        handler?.onSuccess(JSONObject().put("id", UUID.randomUUID().toString()).put("recipients", ids.length()))
    }
}
