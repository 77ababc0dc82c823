/*
 * Shows AppRow items in a RecyclerView, one inflated row per app with its label, package, dex
 * status, an optional restriction note and a compile button. The differ treats rows with the same
 * package name as the same item and redraws them when the rows are not equal. The button passes
 * the package name to the compile callback given to the constructor.
 */
package net.renvezo.installoptimization

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

class InstalledAppAdapter(private val compile: (String) -> Unit) :
    ListAdapter<AppRow, InstalledAppAdapter.Holder>(object : DiffUtil.ItemCallback<AppRow>() {
        override fun areItemsTheSame(oldItem: AppRow, newItem: AppRow): Boolean =
            oldItem.app.packageName == newItem.app.packageName

        override fun areContentsTheSame(oldItem: AppRow, newItem: AppRow): Boolean =
            oldItem == newItem
    }) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.installed_app_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val label: TextView = view.findViewById(R.id.app_label)
        private val name: TextView = view.findViewById(R.id.app_package)
        private val status: TextView = view.findViewById(R.id.app_dex_status)
        private val restriction: TextView = view.findViewById(R.id.app_dex_restriction)
        private val action: MaterialButton = view.findViewById(R.id.compile_one)

        fun bind(row: AppRow) {
            label.text = row.app.label
            name.text = row.app.packageName
            status.setText(row.app.status.displayLabel)
            val restrictionText = when (row.app.restriction) {
                null -> null
                DexRestriction.DEBUGGABLE -> R.string.dex_restriction_debuggable
                DexRestriction.VM_SAFE_MODE -> R.string.dex_restriction_safe_mode
                DexRestriction.EMBEDDED_DEX -> R.string.dex_restriction_embedded_dex
            }
            // The note is hidden for apps without a restriction; setText runs only when there is a
            // resource id, so a hidden view keeps its old text.
            restriction.isGone = restrictionText == null
            restrictionText?.let(restriction::setText)
            // The button is hidden when the app cannot be compiled at all, and is shown but
            // disabled when the row's allowCompilation is false.
            action.isGone = !row.app.canCompile
            action.isEnabled = row.allowCompilation
            action.contentDescription = action.context.getString(
                R.string.compile_named,
                row.app.label,
            )
            action.setOnClickListener {
                // Reads the row at the holder's position at click time, not the one captured at
                // bind, so a click after the list changed acts on what is shown; NO_POSITION (-1)
                // makes getOrNull return null and the click does nothing.
                val currentRow = currentList.getOrNull(bindingAdapterPosition) ?: return@setOnClickListener
                if (currentRow.allowCompilation) compile(currentRow.app.packageName)
            }
        }
    }
}
