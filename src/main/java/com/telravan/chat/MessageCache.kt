/*
 * Keeps chat messages in a local SQLite table with one row per message id, each tagged with a
 * conversation id. save and saveAll turn ChatMessage objects into rows, packing attachments into a
 * JSON string through serializeAttachments. loadRecent reads rows back, parsing metadata with
 * JSONObject and attachments through deserializeAttachments. SQLiteOpenHelper runs onCreate or
 * onUpgrade the first time writableDatabase or readableDatabase is opened. Every data method
 * catches its own exceptions, logging most of them, and returns an empty or zero result instead of
 * throwing.
 */
package com.telravan.chat

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import org.json.JSONObject

/**
 * Local SQLite message cache.
 */
class MessageCache(context: Context) :
    SQLiteOpenHelper(context, "messages.db", null, VERSION) {

    companion object {
        private const val TAG = "MessageCache"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, which must
         * then bring any older schema up to the one onCreate builds.
         */
        private const val VERSION = 4   // v4: attachments column
        private const val TABLE = "messages"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // These columns match what onUpgrade adds step by step, so a fresh install and an upgraded
        // database end with the same schema. created_at is REAL because save stores createdAt as a
        // Double.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE (
                id TEXT PRIMARY KEY,
                role TEXT NOT NULL,
                content TEXT NOT NULL,
                content_type TEXT DEFAULT 'text',
                created_at REAL NOT NULL,
                metadata TEXT,
                status TEXT DEFAULT 'delivered',
                conversation_id TEXT DEFAULT 'default',
                attachments TEXT
            )
        """)
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_created ON $TABLE (created_at)")
        // This composite index serves loadRecent, which filters on conversation_id and sorts by
        // created_at.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_conversation ON $TABLE (conversation_id, created_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Databases older than v2 are dropped and rebuilt, losing cached rows. The oldVersion
            // < 4 block below sits outside this if/else and still runs afterwards.
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        } else if (oldVersion < 3) {
            // v3: add conversation_id column
            try {
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN conversation_id TEXT DEFAULT 'default'")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_conversation ON $TABLE (conversation_id, created_at)")
            } catch (e: Exception) {
                // If the ALTER fails, the table is dropped and recreated at the current schema,
                // which discards every cached row.
                Log.w(TAG, "onUpgrade to v3: ${e.message}, recreating table")
                db.execSQL("DROP TABLE IF EXISTS $TABLE")
                onCreate(db)
            }
        }
        // This runs for every oldVersion below 4, after whichever branch above applied; for
        // example, an upgrade from 3 only adds the attachments column.
        if (oldVersion < 4) {
            try {
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN attachments TEXT")
            } catch (e: Exception) {
                Log.w(TAG, "onUpgrade to v4: ${e.message}, recreating table")
                db.execSQL("DROP TABLE IF EXISTS $TABLE")
                onCreate(db)
            }
        }
    }

    // ───── save a single message (insert or replace) ─────

    fun save(msg: ChatMessage, conversationId: String = "default") {
        // Messages with no id, and items flagged isDateSeparator or isHourglass, are never stored
        // and the call simply returns.
        if (msg.id.isEmpty() || msg.isDateSeparator || msg.isHourglass) return
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                put("id", msg.id)
                put("role", msg.role)
                put("content", msg.content)
                put("content_type", msg.contentType)
                // created_at is REAL, so the Long is widened here and truncated back to Long in
                // loadRecent.
                put("created_at", msg.createdAt.toDouble())
                put("metadata", msg.metadata?.toString())
                put("status", msg.status)
                put("conversation_id", conversationId)
                put("attachments", serializeAttachments(msg.attachments))
            }
            // With CONFLICT_REPLACE, saving the same id again overwrites the whole row, including
            // moving it to the conversationId passed this time.
            db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            // Failures are only logged, so callers get no signal that the message was not cached.
            Log.e(TAG, "save error: ${e.message}")
        }
    }

    // ───── save a batch of messages in a transaction ─────

    fun saveAll(messages: List<ChatMessage>, conversationId: String = "default") {
        if (messages.isEmpty()) return
        try {
            val db = writableDatabase
            // The whole list goes in one transaction, so a failure partway through rolls back
            // every row of this call.
            db.beginTransaction()
            try {
                for (msg in messages) {
                    // Skipped items do not end the loop or the transaction.
                    if (msg.id.isEmpty() || msg.isDateSeparator || msg.isHourglass) continue
                    val cv = ContentValues().apply {
                        put("id", msg.id)
                        put("role", msg.role)
                        put("content", msg.content)
                        put("content_type", msg.contentType)
                        put("created_at", msg.createdAt.toDouble())
                        put("metadata", msg.metadata?.toString())
                        put("status", msg.status)
                        put("conversation_id", conversationId)
                        put("attachments", serializeAttachments(msg.attachments))
                    }
                    db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
                db.setTransactionSuccessful()
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran. An exception from
                // an insert skips that call, rolls everything back, and then reaches the outer
                // catch.
                db.endTransaction()
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveAll error: ${e.message}")
        }
    }

    // ───── load the latest N messages for a given conversation (oldest first) ─────

    fun loadRecent(limit: Int = 100, conversationId: String = "default"): List<ChatMessage> {
        val list = mutableListOf<ChatMessage>()
        try {
            val db = readableDatabase
            // DESC with LIMIT picks the newest rows. For example, created_at values 10, 20, 30
            // with limit 2 are read as 30, 20 and reversed at the end to 20, 30. limit is bound as
            // a string parameter.
            val cursor = db.rawQuery(
                "SELECT id, role, content, content_type, created_at, metadata, status, attachments " +
                "FROM $TABLE WHERE conversation_id = ? ORDER BY created_at DESC LIMIT ?",
                arrayOf(conversationId, limit.toString())
            )
            cursor.use {
                while (it.moveToNext()) {
                    // Column indexes follow the SELECT order, so index 5 is metadata. Text that is
                    // not a valid JSON object becomes null instead of failing the row.
                    val s = it.getString(5)
                    val meta = if (s != null) {
                        try {
                            JSONObject(s)
                        } catch (e: Exception) { null }
                    } else null
                    list.add(ChatMessage(
                        id = it.getString(0),
                        role = it.getString(1),
                        content = it.getString(2),
                        contentType = it.getString(3) ?: "text",
                        createdAt = it.getDouble(4).toLong(),
                        metadata = meta,
                        status = it.getString(6) ?: "delivered",
                        attachments = deserializeAttachments(it.getString(7))
                    ))
                }
            }
        } catch (e: Exception) {
            // Rows read before the error stay in list and are still returned, reversed like a full
            // result.
            Log.e(TAG, "loadRecent error: ${e.message}")
        }
        // reverse so it's oldest → newest
        list.reverse()
        return list
    }

    // ───── get the timestamp of the newest cached message ─────

    fun getLatestTimestamp(): Double {
        try {
            val db = readableDatabase
            // MAX spans every conversation, not only the default one.
            db.rawQuery("SELECT MAX(created_at) FROM $TABLE", null).use {
                if (it.moveToNext()) return it.getDouble(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getLatestTimestamp error: ${e.message}")
        }
        // 0.0 is returned when the query fails or yields no row.
        return 0.0
    }

    // ───── count cached messages ─────

    fun count(): Int {
        try {
            val db = readableDatabase
            // This counts rows across all conversations. Errors are swallowed without logging and
            // give 0.
            db.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use {
                if (it.moveToNext()) return it.getInt(0)
            }
        } catch (e: Exception) {}
        return 0
    }

    // ───── delete a message by id ─────

    fun delete(id: String) {
        try {
            // The match is on id only, so the row is removed whatever conversation it belongs to.
            writableDatabase.delete(TABLE, "id = ?", arrayOf(id))
        } catch (e: Exception) {
            Log.e(TAG, "delete error: ${e.message}")
        }
    }

    private fun serializeAttachments(atts: List<MessageAttachment>?): String? {
        // Null or empty lists are stored as SQL NULL rather than an empty array, and
        // deserializeAttachments turns them back into null.
        if (atts.isNullOrEmpty()) return null
        val arr = org.json.JSONArray()
        for (a in atts) {
            arr.put(JSONObject().apply {
                put("type", a.type)
                put("path", a.path)
                put("mime", a.mime)
            })
        }
        return arr.toString()
    }

    private fun deserializeAttachments(json: String?): List<MessageAttachment>? {
        if (json.isNullOrEmpty()) return null
        // A list that ends up empty, or JSON that fails to parse, gives null, so callers never
        // receive an empty attachments list.
        return try {
            val arr = org.json.JSONArray(json)
            (0 until arr.length()).mapNotNull {
                // Elements that are not JSON objects are skipped, and missing keys read as empty
                // strings.
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                MessageAttachment(o.optString("type", ""), o.optString("path", ""), o.optString("mime", ""))
            }.takeIf { it.isNotEmpty() }
        } catch (e: Exception) { null }
    }

    // ───── clear all cached messages ─────

    fun clear() {
        try {
            // This deletes the rows of every conversation but keeps the table and its indexes.
            writableDatabase.delete(TABLE, null, null)
        } catch (e: Exception) {
            Log.e(TAG, "clear error: ${e.message}")
        }
    }
}
