/*
 * Shows the signed-in user's conversations in a list and is the hub for opening a chat, starting a
 * new one and reaching the other screens. onCreate takes server and session values from the
 * launching intent, falling back to stored preferences, builds the ApiClient and then the views.
 * Each onResume shows the locally cached list at once and then replaces it with the server's
 * answer, saving that answer as the new cache. The shared conversations list is the single source
 * for the adapter, so every change to it is followed by an adapter notification on the UI thread.
 * Logout clears the stored preferences and message storage and returns to the login screen in a
 * fresh task.
 */
package com.telravan.chat

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * Conversation list screen.
 *
 * Single [RecyclerView] shows all conversations. Tap to open chat.
 * Hamburger menu (top-left) exposes the other screens via a menu dialog.
 */
class ConversationListActivity : AppCompatActivity() {

    private lateinit var api: ApiClient
    private lateinit var recycler: RecyclerView
    private lateinit var emptyText: TextView
    /**
     * Written by loading, deletion and the adapter alike; the adapter reads it by position, so it
     * must only be changed on the UI thread and followed by a notify call.
     */
    private var conversations = mutableListOf<JSONObject>()
    /**
     * Guards against a second create request while one is in flight, for example from a repeated
     * tap on the new button.
     */
    private var isCreatingConversation = false
    private lateinit var statusIndicator: TextView  // signal icon
    /**
     * Set false when the server returns nothing and true when it returns data.
     */
    private var isOnline = true

    override fun attachBaseContext(newBase: Context) {
        // Wrapping happens before any resource lookup, so strings such as the empty-state text
        // come out in the chosen locale.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme and font settings are loaded before buildUI, which reads their colours and scaled
        // sizes.
        ThemeManager.load(this)
        FontManager.load(this)

        val prefs = getSharedPreferences("openclaw", MODE_PRIVATE)
        // Each value prefers the intent extra, then the stored preference, then an empty string,
        // so none of them is ever null.
        val serverUrl = intent.getStringExtra("server_url") ?: prefs.getString("server_url", "") ?: ""
        val cellUrl = intent.getStringExtra("cell_url") ?: prefs.getString("cell_url", "") ?: ""
        val sessionToken = intent.getStringExtra("session_token") ?: prefs.getString("session_token", "") ?: ""
        val appToken = intent.getStringExtra("app_token") ?: prefs.getString("app_token", "") ?: ""
        val userId = intent.getStringExtra("user_id") ?: prefs.getString("user_id", "") ?: ""
        val userName = intent.getStringExtra("user_name") ?: prefs.getString("user_name", "") ?: ""

        // Without a server URL or session token there is nothing to call, so the user is sent to
        // log in and this screen closes before any views exist.
        if (serverUrl.isEmpty() || sessionToken.isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        api = ApiClient(serverUrl, appToken)
        api.cellUrl = cellUrl
        // Credentials are set before buildUI, because later server calls and openChat read them
        // back from the client.
        api.setCredentials(sessionToken, userId, userName)

        buildUI()
    }

    override fun onResume() {
        super.onResume()
        // When credentials are missing, onCreate returns before api is set, and this check keeps
        // that case from throwing. onResume follows onCreate, so this is also the first load.
        if (::api.isInitialized) loadConversations()
    }

    private var menuBtnView: View? = null

    private fun buildUI() {
        val bg = ThemeManager.chatBgColor
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bg)
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        // Header with hamburger + title + status + new button
        val header = RelativeLayout(this).apply {
            // The title is centred in the parent, independently of the buttons aligned to the
            // start and end edges.
            setBackgroundColor(Color.parseColor("#1A1A2E"))
            setPadding(dp(16), dp(12), dp(16), dp(12))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        val menuBtn = TextView(this).apply {
            text = "\u2261"
            textSize = 24f
            setTextColor(Color.WHITE)
            id = View.generateViewId()
            gravity = Gravity.CENTER
            layoutParams = RelativeLayout.LayoutParams(dp(40), dp(40)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_START)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            setOnClickListener { showMenu() }
        }
        menuBtnView = menuBtn
        header.addView(menuBtn)

        header.addView(TextView(this).apply {
            text = "iBot"
            textSize = FontManager.scaled(20f)
            setTextColor(Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        })

        // Network status indicator (hidden when online)
        statusIndicator = TextView(this).apply {
            text = "📶"
            textSize = 16f
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = RelativeLayout.LayoutParams(dp(40), dp(40)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_END)
                addRule(RelativeLayout.CENTER_VERTICAL)
                setMarginEnd(dp(44))  // to the left of the new button
            }
        }
        header.addView(statusIndicator)

        header.addView(TextView(this).apply {
            text = "✏️"
            textSize = 20f
            gravity = Gravity.CENTER
            layoutParams = RelativeLayout.LayoutParams(dp(40), dp(40)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_END)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            setOnClickListener { createConversation() }
        })

        root.addView(header)

        // Empty state
        emptyText = TextView(this).apply {
            text = getString(R.string.conversations_empty)
            textSize = FontManager.scaled(16f)
            setTextColor(Color.parseColor("#808080"))
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, 1f)
        }

        // Conversations list
        recycler = RecyclerView(this).apply {
            // Height 0 with weight 1 makes the list take whatever height is left below the header.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
            layoutManager = LinearLayoutManager(context)
            adapter = ConvListAdapter()
        }

        root.addView(recycler)
        root.addView(emptyText)

        setContentView(root)
    }

    private fun loadConversations() {
        // Show the locally cached list right away
        val cached = loadCachedConversations()
        // An empty cache leaves the current views untouched and the server result decides what is
        // shown.
        if (cached.isNotEmpty()) {
            conversations.clear()
            conversations.addAll(cached)
            recycler.adapter?.notifyDataSetChanged()
            emptyText.visibility = View.GONE
            recycler.visibility = View.VISIBLE
        }

        // Fetch from server in background
        api.getConversations { convs ->
            runOnUiThread {
                // A non-empty server answer replaces the list wholesale and becomes the new cache.
                if (convs.isNotEmpty()) {
                    isOnline = true
                    statusIndicator.visibility = View.GONE
                    conversations.clear()
                    conversations.addAll(convs)
                    recycler.adapter?.notifyDataSetChanged()
                    emptyText.visibility = View.GONE
                    recycler.visibility = View.VISIBLE
                    saveCachedConversations(convs)
                } else {
                    // With nothing at all to show, a working connection means there are simply no
                    // conversations, so one is created and opened; without a connection the
                    // no-network message replaces the list.
                    if (conversations.isEmpty()) {
                        if (isNetworkAvailable()) {
                            createConversation()
                        } else {
                            isOnline = false
                            statusIndicator.text = "📡❌"
                            statusIndicator.visibility = View.VISIBLE
                            emptyText.text = getString(R.string.conversations_no_network)
                            emptyText.visibility = View.VISIBLE
                            recycler.visibility = View.GONE
                        }
                    } else {
                        // Cached rows stay on screen and only the offline marker is shown.
                        isOnline = false
                        statusIndicator.text = "📡❌"
                        statusIndicator.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun isNetworkAvailable(): Boolean {
        // Each lookup returns false if the service, active network or its capabilities are
        // missing; only a network reporting internet capability counts as available.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun saveCachedConversations(convs: List<JSONObject>) {
        // The list is stored as one JSON array string under a single key; any failure is
        // swallowed, so the previous cache stays.
        try {
            val prefs = getSharedPreferences("openclaw", MODE_PRIVATE)
            val arr = org.json.JSONArray()
            convs.forEach { arr.put(it) }
            prefs.edit().putString("cached_conversations", arr.toString()).apply()
        } catch (_: Exception) {}
    }

    private fun loadCachedConversations(): List<JSONObject> {
        return try {
            val prefs = getSharedPreferences("openclaw", MODE_PRIVATE)
            val raw = prefs.getString("cached_conversations", null) ?: return emptyList()
            val arr = org.json.JSONArray(raw)
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (_: Exception) { emptyList() }
    }

    private fun createConversation() {
        if (isCreatingConversation) return
        isCreatingConversation = true
        // The flag is cleared in the callback whether or not creation succeeded; a null result
        // opens nothing, so the user can simply try again.
        api.createConversation { conv ->
            isCreatingConversation = false
            if (conv != null) {
                val id = conv.optString("id", "")
                // A missing title falls back to the localized new-conversation label.
                val title = conv.optString("title", getString(R.string.new_conversation))
                runOnUiThread { openChat(id, title) }
            }
        }
    }

    private fun openChat(conversationId: String, title: String) {
        val prefs = getSharedPreferences("openclaw", MODE_PRIVATE)
        // The chat screen receives the full set of credentials taken from the client, plus the
        // device id from preferences, so it can act without reading them itself.
        startActivity(Intent(this, ChatActivity::class.java).apply {
            putExtra("server_url", api.masterUrl)
            putExtra("cell_url", api.cellUrl)
            putExtra("app_token", api.appToken)
            putExtra("session_token", api.sessionToken)
            putExtra("user_id", api.userId)
            putExtra("user_name", api.userName)
            putExtra("device_id", prefs.getString("device_uuid", "") ?: "")
            putExtra("conversation_id", conversationId)
            putExtra("conversation_title", title)
        })
    }

    /**
     * The position comes from the caller at long-press time and is used to remove the row after
     * the server confirms.
     */
    private fun deleteConversation(convId: String, position: Int) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.conversations_delete_title))
            .setMessage(getString(R.string.conversations_delete_message))
            .setPositiveButton(getString(R.string.btn_delete)) { _, _ ->
                api.deleteConversation(convId) { ok ->
                    if (ok) {
                        runOnUiThread {
                            conversations.removeAt(position)
                            recycler.adapter?.notifyItemRemoved(position)
                            if (conversations.isEmpty()) {
                                emptyText.visibility = View.VISIBLE
                                recycler.visibility = View.GONE
                            }
                        }
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    // --- Hamburger Menu ---

    private fun showMenu() {
        // A local type bundles each row's icon, label and click action; the destructive flag only
        // changes the label colour.
        data class MenuEntry(
            val icon: String,
            val label: String,
            val action: () -> Unit,
            val isDestructive: Boolean = false
        )

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the rounded card drawn below show its corners
        // instead of the dialog's default frame.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))

        val sectionBg = ThemeManager.settingsItemBgColor
        val textColor = ThemeManager.settingsTextColor
        val dividerColor = 0x20FFFFFF

        // Root card
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                // The corner radius is scaled by density by hand, as a float. For example, 16 at
                // density 2.0 gives 32 px.
                cornerRadius = 16f * resources.displayMetrics.density
                setColor(sectionBg)
            }
            setPadding(0, dp(12), 0, dp(12))
            minimumWidth = dp(280)
        }

        // Order here is the order on screen; logout is the only destructive entry.
        val items = listOf(
            MenuEntry("👤", getString(R.string.menu_profile), {
                startActivity(Intent(this, ProfileActivity::class.java))
            }),
            MenuEntry("🎛️", getString(R.string.menu_tools), {
                startActivity(Intent(this, ToolsActivity::class.java))
            }),
            MenuEntry("✨", getString(R.string.menu_personality), {
                startActivity(Intent(this, BotCustomizeActivity::class.java))
            }),
            MenuEntry("📂", getString(R.string.menu_gallery), {
                startActivity(Intent(this, GalleryActivity::class.java))
            }),
            MenuEntry("⚙️", getString(R.string.menu_settings), {
                // Settings gets the server URL and user name as extras, unlike the other screens,
                // which are started with no extras.
                startActivity(Intent(this, SettingsActivity::class.java).apply {
                    putExtra("server_url", api.masterUrl)
                    putExtra("user_name", api.userName)
                })
            }),
            MenuEntry("⏏️", getString(R.string.menu_logout), {
                doLogout()
            }, isDestructive = true)
        )

        items.forEachIndexed { idx, entry ->
            // Row
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(20), dp(14), dp(20), dp(14))
                isClickable = true
                isFocusable = true

                // The platform's selectable background is read from the theme as a foreground
                // ripple; the typed array must be recycled after the single read.
                val ta = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
                foreground = ta.getDrawable(0)
                ta.recycle()

                setOnClickListener {
                    // Dismissing first means the dialog does not stay behind the started screen or
                    // over the login screen after logout.
                    dialog.dismiss()
                    entry.action()
                }

                addView(TextView(context).apply {
                    text = entry.icon
                    textSize = FontManager.scaled(20f)
                    setPadding(0, 0, dp(16), 0)
                })
                addView(TextView(context).apply {
                    text = entry.label
                    textSize = FontManager.scaled(16f)
                    setTextColor(if (entry.isDestructive) 0xFFEF4444.toInt() else textColor)
                    typeface = android.graphics.Typeface.DEFAULT
                })
            }
            root.addView(row)

            // Add divider between items (not after last)
            if (idx < items.size - 1) {
                root.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                        marginStart = dp(56)
                        marginEnd = dp(20)
                    }
                    setBackgroundColor(dividerColor)
                })
            }
        }

        dialog.setContentView(root)
        dialog.window?.apply {
            setLayout(WRAP_CONTENT, WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            setDimAmount(0.5f)
        }
        dialog.show()
    }

    private fun doLogout() {
        val prefs = getSharedPreferences("openclaw", MODE_PRIVATE)
        // Clearing the whole preference file removes tokens, server URLs and the cached
        // conversation list together.
        prefs.edit().clear().apply()
        // Failures while clearing message storage are ignored so that logout always reaches the
        // login screen.
        try { MessageCache(this).clear() } catch (_: Exception) {}
        try { deleteDatabase("messages.db") } catch (_: Exception) {}
        startActivity(Intent(this, LoginActivity::class.java).apply {
            // Clearing the task removes this and any other screens from the back stack, so back
            // cannot return to a logged-out session.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        finish()
    }

    // --- Adapter ---

    inner class ConvListAdapter : RecyclerView.Adapter<ConvListAdapter.VH>() {

        /**
         * The child lookups depend on the exact layout built in onCreateViewHolder: the icon at
         * index 0 and a vertical layout at index 1 holding the title then the subtitle; reordering
         * those views breaks these casts.
         */
        inner class VH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
            val icon: TextView = root.getChildAt(0) as TextView
            val titleText: TextView = (root.getChildAt(1) as LinearLayout).getChildAt(0) as TextView
            val subtitleText: TextView = (root.getChildAt(1) as LinearLayout).getChildAt(1) as TextView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(12))
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                val attrs = intArrayOf(android.R.attr.selectableItemBackground)
                val ta = context.obtainStyledAttributes(attrs)
                foreground = ta.getDrawable(0)
                ta.recycle()
            }

            row.addView(TextView(parent.context).apply {
                textSize = 24f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                    marginEnd = dp(12)
                }
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(Color.parseColor("#2A2A3E"))
                }
            })

            row.addView(LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                addView(TextView(parent.context).apply {
                    textSize = FontManager.scaled(16f)
                    setTextColor(Color.WHITE)
                    maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.END
                })
                addView(TextView(parent.context).apply {
                    textSize = FontManager.scaled(13f)
                    setTextColor(Color.parseColor("#808080"))
                    maxLines = 1
                })
            })

            return VH(row)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val conv = conversations[position]
            // The title falls back to a localized default, and that same value is used for the
            // icon guess and passed on when opening the chat.
            val title = conv.optString("title", getString(R.string.conversation_default))
            val lastMsg = conv.optString("last_message_at", "")

            // A server-provided icon wins; otherwise one is chosen from the title by iconForTitle.
            holder.icon.text = conv.optString("icon", iconForTitle(title))
            holder.titleText.text = title
            holder.subtitleText.text = formatTime(lastMsg)

            holder.root.setOnClickListener {
                val convId = conv.optString("id")
                openChat(convId, title)
            }

            holder.root.setOnLongClickListener {
                val convId = conv.optString("id")
                // adapterPosition is read at press time rather than the bound position, so a row
                // that moved after earlier removals still maps to its current index.
                deleteConversation(convId, holder.adapterPosition)
                true
            }
        }

        override fun getItemCount(): Int = conversations.size
    }

    private fun formatTime(ts: String): String {
        // An empty timestamp shows no subtitle; a string that fails to parse is returned unchanged
        // through the catch.
        if (ts.isEmpty()) return ""
        return try {
            // No time zone is set, so the timestamp is read in the device's default zone.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            val date = sdf.parse(ts) ?: return ts
            val now = System.currentTimeMillis()
            val diff = now - date.time
            // A diff of 150000 ms gives 2 minutes ago, 7200000 ms gives 2 hours ago, and a day or
            // more shows day and month; a timestamp in the future has a negative diff and shows as
            // just now.
            when {
                diff < 60_000 -> getString(R.string.time_just_now)
                diff < 3_600_000 -> getString(R.string.time_minutes_ago, (diff / 60_000).toInt())
                diff < 86_400_000 -> getString(R.string.time_hours_ago, (diff / 3_600_000).toInt())
                else -> java.text.SimpleDateFormat("dd.MM", java.util.Locale.US).format(date)
            }
        } catch (_: Exception) { ts }
    }

    /**
     * Converts density-independent units to pixels, truncating: 12 at density 2.625 is 31.5, which
     * becomes 31.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    companion object {
        // Keys are tried in the map's declaration order, which mapOf keeps, and the first one
        // contained in the lowercased title wins. For example, "Tech News" becomes "tech news",
        // which matches "tech" before "news" and gets the laptop icon; a title with no match gets
        // the speech bubble.
        fun iconForTitle(title: String): String {
            val lower = title.lowercase()
            return TOPIC_ICONS.entries.firstOrNull { lower.contains(it.key) }?.value ?: "💬"
        }

        // Several keys share one icon so that related words give the same result; adding a key
        // earlier in the list gives it priority over later keys that could also match.
        val TOPIC_ICONS = mapOf(
            "general" to "💬",
            "code" to "💻", "tech" to "💻",
            "creative" to "🎨", "art" to "🎨",
            "music" to "🎵",
            "study" to "📚", "learn" to "📚",
            "science" to "🔬",
            "finance" to "💰", "money" to "💰", "crypto" to "₿",
            "travel" to "✈️",
            "health" to "🏥",
            "food" to "🍳",
            "game" to "🎮",
            "idea" to "💡",
            "plan" to "📋",
            "work" to "💼",
            "sport" to "⚽",
            "movie" to "🎬",
            "book" to "📖",
            "photo" to "📷",
            "love" to "❤️",
            "news" to "📰",
            "weather" to "🌤️",
            "pet" to "🐾",
            "car" to "🚗",
            "home" to "🏠",
            "shop" to "🛒"
        )
    }
}
