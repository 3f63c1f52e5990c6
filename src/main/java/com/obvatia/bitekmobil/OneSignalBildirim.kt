package com.obvatia.bitekmobil

import com.onesignal.OneSignal
import org.json.JSONArray
import org.json.JSONObject

// msg metnini OneSignal oyuncu kimliklerine (userIDs, ',' ile ayrılmış) bildirim olarak gönderir.
class OneSignalBildirim {
    var msg: String = ""
    var userIDs: String = ""

    fun BildirimGonder() {
        val bildirim = JSONObject()
        bildirim.put("contents", JSONObject().put("en", msg))
        bildirim.put("include_player_ids", JSONArray(BtDelimitter(userIDs, ',', false)))
        OneSignal.postNotification(bildirim, null)
    }
}
