/*
 * Lists apps in a RecyclerView so each can be switched between proxied and bypassed, with a header
 * row and two counted section rows unless the adapter is in search mode. Every RecyclerView
 * callback reads the flat displayDataList, while appList holds the source rows. init, updateData
 * and the filter's publishResults each rebuild displayDataList and place the bypassed-section row
 * by index from the enabled count, so the input must list all enabled apps before all bypassed
 * ones. Bypass state lives in ProxyAppHelper and DataStore.individual; the switches change it
 * there and then rebind rows with the "SWITCH" payload.
 */
package com.galvevo.news.vpn.adapter

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.preference.DataStore
import com.galvevo.news.vpn.R
import com.galvevo.news.vpn.helper.ProxyAppHelper
import com.galvevo.news.vpn.ui.ProxySearchResultFragment
import com.galvevo.news.vpn.utils.FirebaseUtils
import me.zhanghai.android.fastscroll.PopupTextProvider

class ProxyAppAdapter(fragment: Fragment, isSearchMode: Boolean, appsList: List<ItemData>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Filterable,
    PopupTextProvider {

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_SECTION = 1
        private const val VIEW_TYPE_ITEM = 2
    }

    /**
     * Row kinds; viewType alone selects the layout in onCreateViewHolder and the binding in
     * onBindViewHolder.
     */
    abstract class ItemData(val viewType: Int)
    class HeaderItem : ItemData(VIEW_TYPE_HEADER)
    /**
     * displayCount is mutable because the same two section objects are reused on every rebuild and
     * recounted in place.
     */
    class SectionItem(val pluralsId: Int, var displayCount: Int) : ItemData(VIEW_TYPE_SECTION)
    class AppItem(private val pm: PackageManager, private val appInfo: ApplicationInfo, val packageName: String) :
        ItemData(VIEW_TYPE_ITEM) {
        /**
         * The label is loaded once at construction, while icon and uid are read from appInfo on
         * each access.
         */
        val name: CharSequence = appInfo.loadLabel(pm)
        val icon: Drawable
            get() = appInfo.loadIcon(pm)
        val uid: Int
            get() = appInfo.uid
        /**
         * Apps missing from freqAppOrder share defaultOrder; the value is fixed when the item is
         * built.
         */
        val displayOrder =
            if (ProxyAppHelper.freqAppOrder.containsKey(packageName)) ProxyAppHelper.freqAppOrder[packageName]!!
            else ProxyAppHelper.defaultOrder
    }

    private var recyclerView: RecyclerView? = null
    private var parentFragment: Fragment = fragment
    private var isSearchMode: Boolean = isSearchMode
    private val appList = mutableListOf<ItemData>()// 所有数据列表
    private val displayDataList = mutableListOf<ItemData>()// 需要展示的数据列表;
    private val headerItem = HeaderItem()
    /**
     * Both section rows use the count as the plural quantity and as the number shown.
     */
    private val sectionEnableItem = SectionItem(R.plurals.proxy_enable_app, 0)
    private val sectionDisableItem = SectionItem(R.plurals.proxy_disable_app, 0)
    private val filter = FilterImpl()

    init {
        init(appsList, isSearchMode)
    }

    /**
     * Every element of appsList must be an AppItem, because the counting loop casts without
     * checking. Example: with 5 enabled and 3 bypassed apps, the header goes to 0, the enabled
     * section to 1, the apps to 2..6, the bypassed section to 7 (5 + 2) and the bypassed apps to
     * 8..10.
     */
    fun init(appsList: List<ItemData>, isSearchMode: Boolean) {
        appList.clear()
        appList.addAll(appsList)
        displayDataList.clear()
        displayDataList.addAll(appList)
        // count the apps of each section
        var enableCount = 0
        var disableCount = 0
        for (data in displayDataList) {
            if (!ProxyAppHelper.isBypassApp((data as AppItem), "adapter.updateData")) {
                enableCount++
            } else {
                disableCount++
            }
        }
        sectionEnableItem.displayCount = enableCount
        sectionDisableItem.displayCount = disableCount
        if (!isSearchMode) {
            displayDataList.add(0, headerItem)
            displayDataList.add(1, sectionEnableItem)
            displayDataList.add(sectionEnableItem.displayCount + 2, sectionDisableItem)
        }
    }

    /**
     * Skips non-AppItem rows, so it can count lists that already hold header and section rows.
     */
    private fun updateCount(appList: List<ItemData>) {
        // count number of enabled app
        var enableCount = 0
        var disableCount = 0
        for (data in appList) {
            if (data !is AppItem) continue
            if (ProxyAppHelper.isBypassApp(data, "adapter.updateData")) {
                disableCount++
            } else {
                enableCount++
            }
        }
        sectionEnableItem.displayCount = enableCount
        sectionDisableItem.displayCount = disableCount
    }

    override fun getFilter(): Filter {
        return filter
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        return when (viewType) {
            VIEW_TYPE_HEADER -> VhHeader(inflater.inflate(R.layout.item_proxy_header, viewGroup, false))
            VIEW_TYPE_SECTION -> VhSection(inflater.inflate(R.layout.item_proxy_section, viewGroup, false))
            VIEW_TYPE_ITEM -> VhAppItem(inflater.inflate(R.layout.item_proxy_app, viewGroup, false))
            else -> VhAppItem(inflater.inflate(R.layout.item_proxy_app, viewGroup, false))
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (displayDataList[position].viewType) {
            // The header has nothing to bind; its views are set up once in the VhHeader
            // constructor.
            VIEW_TYPE_HEADER -> {}
            VIEW_TYPE_SECTION -> (viewHolder as VhSection).bind(displayDataList[position] as SectionItem)
            VIEW_TYPE_ITEM -> (viewHolder as VhAppItem).bind(displayDataList[position] as AppItem)
        }
    }

    override fun getItemViewType(position: Int) = displayDataList[position].viewType

    override fun getItemCount() = displayDataList.size

    /**
     * Text for the fast-scroll popup; header and section rows give an empty string.
     */
    override fun getPopupText(position: Int): String {
        var text = ""
        if (displayDataList[position].viewType == VIEW_TYPE_ITEM) {
            text = (displayDataList[position] as AppItem).name.toString()
        }
        return text
    }

    /**
     * Kept so the header switch can check isComputingLayout before notifying.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * The switch is on when DataStore.individual is empty, meaning no app is bypassed.
     */
    inner class VhHeader(itemView: View) : RecyclerView.ViewHolder(itemView), CompoundButton.OnCheckedChangeListener {
        val allAppTv: TextView = itemView.findViewById(R.id.allAppTv)
        val allAppSwitch: SwitchCompat = itemView.findViewById(R.id.allAppSwitch)
        val proxySearchLayout: ConstraintLayout = itemView.findViewById(R.id.proxySearchLayout)

        init {
            allAppTv.setOnClickListener {
                // Tapping the label sets the switch opposite to the stored state, so the change
                // fires onCheckedChanged: with nothing bypassed it turns off and bypasses every
                // app, otherwise it turns on and clears all bypasses.
                allAppSwitch.isChecked = !TextUtils.isEmpty(DataStore.individual)
            }

            // The listener is removed while the initial state is set, so building the header
            // doesn't clear or bypass apps.
            allAppSwitch.setOnCheckedChangeListener(null)
            allAppSwitch.isChecked = TextUtils.isEmpty(DataStore.individual)
            allAppSwitch.setOnCheckedChangeListener(this)

            proxySearchLayout.setOnClickListener {
                NavHostFragment.findNavController(parentFragment).navigate(R.id.action_nav_proxy_management_to_activity_proxy_search_result)
            }
        }

        /**
         * On, all bypasses are cleared; off, every AppItem in appList, not just the visible rows,
         * goes to disableAppProxy.
         */
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            if (compoundButton == allAppSwitch) {
                if (allAppSwitch.isChecked) {
                    // clear the bypassed apps
                    ProxyAppHelper.cleanBypassAppWithUids()
                } else {
                    // 禁止所有app
                    val apps = mutableListOf<AppItem>()
                    for (itemData in appList) {
                        if (itemData is AppItem) {
                            apps.add(itemData)
                        }
                    }
                    ProxyAppHelper.disableAppProxy(apps)
                }

                // 刷新所有
                recyclerView?.apply {
                    // RecyclerView throws if notified during a layout pass, so the refresh is
                    // skipped then.
                    if (!isComputingLayout) this@ProxyAppAdapter.notifyItemRangeChanged(0, this@ProxyAppAdapter.itemCount, "SWITCH")
                }
            }
        }
    }

    private inner class VhAppItem(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val appIcon: ImageView = itemView.findViewById(R.id.appIcon)
        val appTitle: TextView = itemView.findViewById(R.id.appTitle)
        val appSwitchBtn: SwitchCompat = itemView.findViewById(R.id.appSwitchBtn)
        /**
         * Set only in bind; onClick and handlePayload need bind to have run first.
         */
        lateinit var appItem: AppItem

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(appItem: AppItem) {
            itemView.setOnClickListener(this)
            appIcon.setImageDrawable(appItem.icon)
            appTitle.text = appItem.name
            // The switch shows the proxied state, so it is the inverse of the bypass check.
            appSwitchBtn.isChecked = !ProxyAppHelper.isBypassApp(appItem, "bind")
            this.appItem = appItem
        }

        /**
         * Refreshes only the switch, without reloading the icon or label.
         */
        fun handlePayload(payloads: List<String>) {
            if (payloads.contains("SWITCH")) {
                appSwitchBtn.isChecked = !ProxyAppHelper.isBypassApp(appItem, "handlePayload")
            }
        }

        override fun onClick(view: View) {
            // The helper changes this app's bypass state first, and the loop below then reads the
            // new state.
            ProxyAppHelper.handleViewHolderClick(view.context, appItem)

            //recalculate bypassed packageName
            val bypassAppList = mutableListOf<String>()
            // Walks appList rather than displayDataList, so bypassed apps hidden by a filter stay
            // in the stored list, which holds one package name per line.
            for (itemData in appList) {
                if (itemData !is AppItem) continue
                if (ProxyAppHelper.isBypassApp(itemData, "onClick.filter")) bypassAppList.add(itemData.packageName)
            }
            DataStore.individual = TextUtils.join("\n", bypassAppList)
            // 刷新所有
            notifyItemRangeChanged(0, displayDataList.size, "SWITCH")

            // analytics
            val switchStatus = !ProxyAppHelper.isBypassApp(appItem, "onClick")
            val params = HashMap<String, Any>()
            params["switch"] = if (switchStatus) "on" else "off"
            params["package_name"] = appItem.packageName
            FirebaseUtils.getInstance().report("click_proxy_app_item", params)
        }
    }

    private class VhSection(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val proxyEnableApp: TextView = itemView.findViewById(R.id.proxyEnableApp)

        fun bind(sectionItem: SectionItem) {
            // getQuantityString takes the count twice: once to pick the plural form and once as
            // the format argument.
            proxyEnableApp.text = itemView.context.resources.getQuantityString(sectionItem.pluralsId, sectionItem.displayCount, sectionItem.displayCount)
        }
    }

    /**
     * Outside search mode, the header and section rows are inserted into appList itself, so later
     * loops over appList skip non-AppItem rows. The section counts come from newDataList before
     * that insertion.
     */
    fun updateData(newDataList: List<ItemData>) {
        appList.clear()
        appList.addAll(newDataList)

        displayDataList.clear()
        updateCount(newDataList)
        if (!isSearchMode) {
            appList.add(0, headerItem)
            appList.add(1, sectionEnableItem)
            appList.add(sectionEnableItem.displayCount + 2, sectionDisableItem)
        }
        // In search mode on ProxySearchResultFragment, nothing shows until a filter publishes
        // results.
        if (!isSearchMode || parentFragment !is ProxySearchResultFragment) {
            displayDataList.addAll(appList)
        }
        notifyDataSetChanged()
    }

    private inner class FilterImpl : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // An empty query shows nothing in search mode and every app otherwise.
            val filteredList: MutableList<ItemData> = if (constraint.isNullOrEmpty()) {
                if (isSearchMode) {
                    mutableListOf()
                } else {
                    appList.filterIsInstance<AppItem>().toMutableList()
                }
            } else {
                mutableListOf<ItemData>().apply {
                    for (app in appList) {
                        if (app !is AppItem) continue
                        // Case-sensitive substring match on the label or the decimal uid; for
                        // example, query "100" matches uid 10045.
                        if (app.name.toString().contains(constraint) || app.uid.toString().contains(constraint)) {
                            add(app)
                        }
                    }
                }
            }
            results.count = filteredList.size
            results.values = filteredList
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Counts come from the filtered apps before the header and section rows are added
            // back. Example: 2 enabled and 1 bypassed matches put the bypassed section at index 4
            // (2 + 2).
            val filteredAppList: MutableList<ItemData> = results.values as MutableList<ItemData>
            updateCount(filteredAppList)
            if (!isSearchMode) {
                filteredAppList.add(0, headerItem)
                filteredAppList.add(1, sectionEnableItem)
                filteredAppList.add(sectionEnableItem.displayCount + 2, sectionDisableItem)
            }

            displayDataList.clear()
            displayDataList.addAll(filteredAppList)
            notifyDataSetChanged()
        }
    }
}
