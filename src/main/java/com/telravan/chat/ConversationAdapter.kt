/*
 * Lists conversations held as JSON objects, highlights the one whose id equals activeId, and
 * passes row taps and delete taps back through the two callbacks. setItems replaces the whole
 * list, and both it and any change to activeId rebind every visible row.
 */
package com.telravan.chat

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class ConversationAdapter(
    private val onSelect: (JSONObject) -> Unit,
    private val onDelete: (JSONObject) -> Unit
) : RecyclerView.Adapter<ConversationAdapter.VH>() {

    private val items = mutableListOf<JSONObject>()
    var activeId: String = ""
        set(value) { field = value; notifyDataSetChanged() }

    fun setItems(list: List<JSONObject>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_conversation, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val id = item.optString("id", "")
        holder.title.text = item.optString("title", "New conversation")
        holder.icon.text = if (id == activeId) "▶" else "💬"

        // Both branches set the background and the title color, because a recycled holder keeps
        // whatever its previous bind left.
        if (id == activeId) {
            holder.itemView.setBackgroundColor(Color.parseColor("#2A2A4E"))
            holder.title.setTextColor(Color.WHITE)
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
            holder.title.setTextColor(Color.parseColor("#E0E0E0"))
        }

        // Listeners are set again on each bind so that a recycled holder reports the item now at
        // its position, not an earlier one.
        holder.itemView.setOnClickListener { onSelect(item) }
        holder.deleteBtn.setOnClickListener { onDelete(item) }
    }

    /**
     * Looks up the three row views once per holder, so binding avoids repeated findViewById calls.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: TextView = v.findViewById(R.id.convIcon)
        val title: TextView = v.findViewById(R.id.convTitle)
        val deleteBtn: ImageButton = v.findViewById(R.id.convDeleteBtn)
    }
}
