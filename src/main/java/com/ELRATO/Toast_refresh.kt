package com.ELRATO

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

/**
 * Colours are fetched on every call, so the toast appears only after the request succeeds; when it
 * fails, the message shows as a plain toast.
 */
fun Toast.showCustomToast(message: String, activity: Activity) {
    val layoutInflater = activity.layoutInflater
    val layout = layoutInflater.inflate(R.layout.toast_refresh, activity.findViewById(R.id.toast_container))
    API.url.httpGet()
        .authentication()
        .bearer(API.token)
        .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
        .responseJson { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
                is Result.Success -> {
                    /* Get needed response body as JSONObject() */
                    val gameData = result.get().obj().getJSONObject("data")
                    // The colour values go through string templates into parseColor and must be
                    // valid colour strings.
                    val toast_text_color = gameData.getJSONObject("color").get("toast_text")
                    val toast_background_color = gameData.getJSONObject("color").get("toast_background")

                    /* Apply API colours and the message to the toast layout */
                    layout.findViewById<RelativeLayout>(R.id.button_click_parent).setBackgroundColor(Color.parseColor("$toast_background_color"))
                    layout.findViewById<TextView>(R.id.toast_text).setTextColor(Color.parseColor("$toast_text_color"))
                    layout.findViewById<TextView>(R.id.toast_text).text = message

                    /* Show custom toast */
                    this.setGravity(Gravity.BOTTOM, 0, 100)
                    this.setDuration(Toast.LENGTH_SHORT)
                    this.setView(layout)
                    this.show()

                    /* Variables for handler postDelay() */
                    val handler = Handler(Looper.getMainLooper())
                    // Cancelling after 650 ms cuts the toast well short of the roughly two seconds
                    // that LENGTH_SHORT gives.
                    val delayMillis = 650L

                    /* Cancel() toast after a short delay */
                    handler.postDelayed({
                        this.cancel()
                    }, delayMillis)
                }
            }
        }
}

@JvmName("showCustomToastOn")
fun showCustomToast(toast: Toast, message: String, activity: Activity) = toast.showCustomToast(message, activity)
