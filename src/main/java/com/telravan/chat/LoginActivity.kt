/*
 * Shows a sign-in and sign-up form, posts the credentials as JSON to the server, and on success
 * stores the returned session data and opens ConversationListActivity. onCreate skips the form
 * when preferences already hold both a server URL and a session token, passing the stored values
 * straight to goToChat. Otherwise buildUI creates every view in code and wires both buttons to
 * doAuth with a mode string. doAuth validates the input, disables the buttons and enqueues an
 * OkHttp call. Its callbacks run off the main thread, so each view update goes through
 * runOnUiThread, where resetButtons re-enables the form before an error is shown or navigation
 * happens.
 */
package com.telravan.chat

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Login / Register screen.
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        /**
         * Serves as the value buildUI puts in the hidden URL field, as onCreate's pre-fill when no
         * URL is saved, and as doAuth's fallback when the field is blank.
         */
        private const val DEFAULT_SERVER_URL = "https://chat-server.example:8450"
    }

    /**
     * These views are assigned only in buildUI, so they stay uninitialized on onCreate's
     * early-return path, and any code that reads them must run after buildUI.
     */
    private lateinit var rootLayout: ScrollView
    private lateinit var serverUrlInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginBtn: Button
    private lateinit var registerBtn: Button
    private lateinit var errorText: TextView

    /**
     * Created lazily on the first doAuth call, so the already-logged-in path never builds a
     * client, and one client is reused for every retry.
     */
    private val client: OkHttpClient by lazy { OkHttpClient() }

    override fun attachBaseContext(newBase: android.content.Context) {
        // The context is wrapped before it reaches super, so resources resolved by this activity,
        // including every getString call here, go through LocaleHelper.wrap.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply saved theme before layout
        ThemeManager.load(this)
        FontManager.load(this)

        // Generate persistent device UUID
        val prefs = getSharedPreferences("openclaw", MODE_PRIVATE)
        // Written only when absent, so the same id persists across logins and is sent as device_id
        // with every auth request.
        if (prefs.getString("device_uuid", null) == null) {
            prefs.edit().putString("device_uuid", java.util.UUID.randomUUID().toString()).apply()
        }

        // Check if already logged in
        val savedUrl = prefs.getString("server_url", "") ?: ""
        val savedToken = prefs.getString("session_token", "") ?: ""
        // Both values must be non-empty. A saved URL without a token falls through to the form,
        // with that URL pre-filled.
        if (savedUrl.isNotEmpty() && savedToken.isNotEmpty()) {
            // Already have session token — go to ConversationListActivity
            val appToken = prefs.getString("app_token", "") ?: ""
            val userId = prefs.getString("user_id", "") ?: ""
            val userName = prefs.getString("user_name", "") ?: ""
            val cellUrl = prefs.getString("cell_url", "") ?: ""
            goToChat(savedUrl, appToken, savedToken, userId, userName, cellUrl)
            // The return keeps buildUI from running after goToChat has already finished this
            // activity.
            return
        }

        buildUI()
        // Pre-fill: if user previously entered a URL use it, otherwise default.
        serverUrlInput.setText(savedUrl.ifEmpty { DEFAULT_SERVER_URL })
        // The saved email is written only on a successful auth, so a first launch shows an empty
        // field.
        emailInput.setText(prefs.getString("email", "") ?: "")
    }

    private fun buildUI() {
        rootLayout = ScrollView(this).apply {
            setBackgroundColor(ThemeManager.loginBgColor)
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Padding values go through dp, so at a density of 2.0, 24 becomes 48 pixels.
            setPadding(dp(24), dp(48), dp(24), dp(24))
        }

        // Logo / icon
        val logo = TextView(this).apply {
            text = "🐾"
            textSize = 40f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(24).toFloat()
                setColor(ThemeManager.accentColor)
            }
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        // The badge is an 80dp square, and the 20dp padding on each side leaves a 40dp area for
        // the emoji.
        val logoParams = LinearLayout.LayoutParams(dp(80), dp(80)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(16)
        }
        container.addView(logo, logoParams)

        // Title
        container.addView(TextView(this).apply {
            text = getString(R.string.login_title)
            textSize = FontManager.scaled(24f)
            setTextColor(ThemeManager.headerTextColor)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(4))
        })

        // Subtitle
        container.addView(TextView(this).apply {
            text = getString(R.string.login_subtitle)
            textSize = FontManager.scaled(14f)
            setTextColor(ThemeManager.secondaryTextColor)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(32))
        })

        // Server URL (hidden — defaulted)
        serverUrlInput = makeInput("").apply { visibility = View.GONE }
        serverUrlInput.setText(DEFAULT_SERVER_URL)

        // Email
        container.addView(makeLabel(getString(R.string.login_email_label)))
        emailInput = makeInput(getString(R.string.login_email_hint))
        emailInput.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        container.addView(emailInput)

        // Password
        container.addView(makeLabel(getString(R.string.login_password_label)))
        passwordInput = makeInput(getString(R.string.login_password_hint))
        // The password variation masks the typed characters. Without TYPE_CLASS_TEXT the variation
        // flag would have no class to apply to.
        passwordInput.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD
        container.addView(passwordInput)

        // Login button
        loginBtn = Button(this).apply {
            text = getString(R.string.login_sign_in)
            textSize = FontManager.scaled(16f)
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(12).toFloat()
                setColor(ThemeManager.accentColor)
            }
            isAllCaps = false
            setPadding(0, dp(14), 0, dp(14))
        }
        container.addView(loginBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(16) })

        // Register button
        registerBtn = Button(this).apply {
            text = getString(R.string.login_sign_up)
            textSize = FontManager.scaled(14f)
            setTextColor(ThemeManager.accentColor)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(12).toFloat()
                setColor(Color.TRANSPARENT)
                setStroke(dp(1), ThemeManager.accentColor)
            }
            isAllCaps = false
            setPadding(0, dp(12), 0, dp(12))
        }
        container.addView(registerBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(12) })

        // Error text
        errorText = TextView(this).apply {
            // The color literal is a Long because its top byte exceeds Int's range, so toInt is
            // needed to pass it as an Int color.
            setTextColor(0xFFEF4444.toInt())
            textSize = FontManager.scaled(13f)
            visibility = View.GONE
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, 0)
        }
        container.addView(errorText)

        rootLayout.addView(container)
        setContentView(rootLayout)

        // doAuth compares the mode only against "login", so any other string takes the register
        // path.
        loginBtn.setOnClickListener { doAuth("login") }
        registerBtn.setOnClickListener { doAuth("register") }
    }

    private fun makeLabel(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = FontManager.scaled(13f)
            setTextColor(ThemeManager.secondaryTextColor)
            setPadding(0, 0, 0, dp(6))
        }
    }

    /**
     * layoutParams is set here, so container.addView(input) without params still keeps the 16dp
     * bottom margin. The stroke width of 1 is in pixels, not dp.
     */
    private fun makeInput(hint: String): EditText {
        return EditText(this).apply {
            this.hint = hint
            textSize = FontManager.scaled(15f)
            setTextColor(ThemeManager.headerTextColor)
            setHintTextColor(ThemeManager.secondaryTextColor)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(12).toFloat()
                setColor(ThemeManager.inputFieldBgColor)
                setStroke(1, ThemeManager.borderColor)
            }
            setPadding(dp(16), dp(12), dp(16), dp(12))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(16) }
        }
    }

    private fun doAuth(mode: String) {
        val inputUrl = serverUrlInput.text.toString().trim().trimEnd('/')
        val baseUrl = inputUrl.ifEmpty { DEFAULT_SERVER_URL }
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()

        // This only checks for an "@", so "a@" passes and the server decides whether the address
        // is valid.
        if (email.isEmpty() || !email.contains("@")) {
            showError(getString(R.string.login_error_email))
            return
        }
        // The password is not trimmed, so spaces count toward the six-character minimum.
        if (password.length < 6) {
            showError(getString(R.string.login_error_password))
            return
        }

        // Disable buttons
        loginBtn.isEnabled = false
        registerBtn.isEnabled = false
        // Only the login button's label changes, even in register mode, and resetButtons restores
        // exactly that label.
        loginBtn.text = if (mode == "login") getString(R.string.login_signing_in) else getString(R.string.login_signing_up)
        errorText.visibility = View.GONE

        // Determine the API path based on mode chosen by user
        val apiPath = if (mode == "login") "/api/login" else "/api/register"

        val prefs = getSharedPreferences("openclaw", MODE_PRIVATE)
        // This falls back to an empty string only if the UUID is missing, which onCreate prevents
        // by creating it before the form can appear.
        val deviceId = prefs.getString("device_uuid", "") ?: ""
        val json = JSONObject().apply {
            put("email", email)
            put("password", password)
            put("device_id", deviceId)
        }
        // For register, include name field
        if (mode == "register") {
            json.put("name", email.substringBefore("@"))
        }

        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl$apiPath")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    resetButtons()
                    // A null exception message becomes an empty format argument, so the connection
                    // error string is still shown.
                    showError(getString(R.string.login_error_connection, e.message ?: ""))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on OkHttp's callback thread, because network reads on the
                // main thread throw. A missing body becomes "{}", which parses but fails the "ok"
                // check. A connection lost while reading is reported as a connection failure.
                val responseBody = try { response.body?.string() ?: "{}" } catch (e: IOException) { onFailure(call, e); return }
                runOnUiThread {
                    // Buttons are re-enabled for every outcome, including success just before
                    // navigating away.
                    resetButtons()
                    try {
                        val resp = JSONObject(responseBody)
                        // Both an HTTP success status and "ok": true are required. A 200 response
                        // with ok false goes to the error branch.
                        if (response.isSuccessful && resp.optBoolean("ok")) {
                            // Missing fields become empty strings, which are saved as they are. A
                            // later launch then only skips the form if session_token was
                            // non-empty.
                            val sessionToken = resp.optString("session_token", "")
                            val userId = resp.optString("user_id", "")
                            val userName = resp.optString("user_name", "")
                            val cellUrl = resp.optString("cell_url", "")

                            // Save credentials; the session token is stored as both `app_token` and `session_token`.
                            getSharedPreferences("openclaw", MODE_PRIVATE).edit()
                                .putString("server_url", baseUrl)
                                .putString("cell_url", cellUrl)
                                .putString("app_token", sessionToken)
                                .putString("session_token", sessionToken)
                                .putString("user_id", userId)
                                .putString("user_name", userName)
                                .putString("email", email)
                                .apply()

                            // The same token fills both the appToken and the sessionToken
                            // arguments, matching the two preference keys saved above.
                            goToChat(baseUrl, sessionToken, sessionToken, userId, userName, cellUrl)
                        } else {
                            // The server's "error" text is preferred. For example, a 500 response
                            // without that field shows login_error_code filled with "500".
                            val error = resp.optString("error", getString(R.string.login_error_code, response.code.toString()))
                            showError(error)
                        }
                    } catch (e: Exception) {
                        showError(getString(R.string.login_error_generic, e.message ?: ""))
                    }
                }
            }
        })
    }

    /**
     * Only the login label is restored because doAuth changes only that one.
     */
    private fun resetButtons() {
        loginBtn.isEnabled = true
        registerBtn.isEnabled = true
        loginBtn.text = getString(R.string.login_sign_in)
    }

    /**
     * The error stays visible until the next doAuth call hides it before sending.
     */
    private fun showError(text: String) {
        errorText.text = text
        errorText.visibility = View.VISIBLE
    }

    private fun goToChat(serverUrl: String, appToken: String, sessionToken: String, userId: String, userName: String, cellUrl: String = "") {
        // The extra keys match the preference keys, so a fresh login and a restored session hand
        // over the same data.
        val intent = Intent(this, ConversationListActivity::class.java).apply {
            putExtra("server_url", serverUrl)
            putExtra("cell_url", cellUrl)
            putExtra("app_token", appToken)
            putExtra("session_token", sessionToken)
            putExtra("user_id", userId)
            putExtra("user_name", userName)
        }
        startActivity(intent)
        // Finishing removes this screen from the back stack, so pressing back from the
        // conversation list does not return here.
        finish()
    }

    /**
     * The product is truncated toward zero, so 1 dp at a density of 1.5 gives 1 pixel.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
