/*
 * Shows a full-screen splash, then fetches the app's settings from the configured endpoint. If the
 * call succeeds, the response's colours style the system bars and its image URL fills the splash
 * view. After a fixed pause the screen hands over to MainActivity. If the call fails, only an
 * error toast is shown and the splash stays open.
 */
package com.ELRATO

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

class SplashScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        /* ===============================
         *             API CALL
         * =============================== */
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The request carries API.token as a bearer credential and the branch and currency ids as
        // headers, the same shape used for the toast colour request.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        // Nothing else runs on failure, so there is no navigation and the splash
                        // screen stays on display.
                        Toast.makeText(this, result.error.message, Toast.LENGTH_LONG).show()
                    }
                    is Result.Success -> {
                        // A splash screen left before the response arrives loads and starts nothing.
                        if (isDestroyed) return@responseJson
                        /* Get needed response body as JSONObject() */
                        val gameData = result.get().obj().getJSONObject("data")
                        val splashScreen_image = gameData.getJSONObject("image").get("splashscreen")
                        // These get calls return untyped values. The string templates below turn
                        // them into text, and Color.parseColor throws if that text is not a colour
                        // it accepts, such as "#RRGGBB".
                        val bottomNavigationBarColor = gameData.getJSONObject("color").get("bottom_navigation_bar")
                        val statusBarColor = gameData.getJSONObject("color").get("status_bar")

                        /* Set references from API response */
                        window.navigationBarColor = Color.parseColor("$bottomNavigationBarColor")
                        window.statusBarColor = Color.parseColor("$statusBarColor")
                        val splashScreenImageView = findViewById<ImageView>(R.id.SplashScreenImage)
                        // Glide loads the image asynchronously, so the pause below can start
                        // before the image appears.
                        Glide.with(this).load(splashScreen_image).into(splashScreenImageView)

                        /* Variables for handler postDelay() */
                        val handler = Handler(Looper.getMainLooper())
                        // The pause is counted from when the response arrives, not from launch.
                        // For example, a 400 ms response keeps the splash up for about 2.9 s.
                        val delayMillis = 2500L

                        /* Delay and switch activity */
                        handler.postDelayed({
                            // A splash screen left during the delay starts nothing.
                            if (isDestroyed) return@postDelayed
                            val intent = Intent(this, MainActivity::class.java)
                            startActivity(intent)
                            // Finishing the splash removes it from the back stack, so pressing
                            // back in MainActivity does not return here.
                            finish()
                        }, delayMillis)
                    }
                }
            }
    }
}
