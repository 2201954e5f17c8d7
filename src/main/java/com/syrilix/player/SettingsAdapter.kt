/*
 * Renders a fixed list of SettingItem rows and picks, by SettingType, which extra widget shows:
 * none for SUBMENU and ACTION, a switch for SWITCH, and the summary text for VALUE. Most rows run
 * the item's onClick on a tap. On a switch row, a tap on the row toggles the switch, and the
 * switch's change listener then runs onClick. The list is set once in the constructor, and no
 * method here replaces it.
 */
package com.syrilix.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syrilix.player.databinding.ItemSettingBinding

class SettingsAdapter(
    private val items: List<SettingItem>
) : RecyclerView.Adapter<SettingsAdapter.SettingViewHolder>() {

    inner class SettingViewHolder(val binding: ItemSettingBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        val binding = ItemSettingBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return SettingViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        val item = items[position]
        holder.binding.tvSettingTitle.text = item.title

        // Every branch sets the visibility of both the switch and the value text, since a recycled
        // holder may still show the widgets of another type.
        when (item.type) {
            SettingType.SUBMENU -> {
                holder.binding.switchSetting.visibility = View.GONE
                holder.binding.tvSettingValue.visibility = View.GONE
                holder.itemView.setOnClickListener { item.onClick() }
            }
            SettingType.SWITCH -> {
                holder.binding.switchSetting.visibility = View.VISIBLE
                holder.binding.tvSettingValue.visibility = View.GONE
                // Clearing the listener first stops setting isChecked from firing the listener
                // left by the row this holder showed before.
                holder.binding.switchSetting.setOnCheckedChangeListener(null)
                holder.binding.switchSetting.isChecked = item.checked
                holder.binding.switchSetting.setOnCheckedChangeListener { _, _ ->
                    item.onClick()
                }
                // The row tap goes through toggle, so onClick runs once, through the change
                // listener, and the switch state stays in step.
                holder.itemView.setOnClickListener {
                    holder.binding.switchSetting.toggle()
                }
            }
            SettingType.ACTION -> {
                holder.binding.switchSetting.visibility = View.GONE
                holder.binding.tvSettingValue.visibility = View.GONE
                holder.itemView.setOnClickListener { item.onClick() }
            }
            SettingType.VALUE -> {
                holder.binding.switchSetting.visibility = View.GONE
                holder.binding.tvSettingValue.visibility = View.VISIBLE
                // The summary is shown only for VALUE rows, and the other kinds do not display it.
                holder.binding.tvSettingValue.text = item.summary
                holder.itemView.setOnClickListener { item.onClick() }
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
