package com.zallaro.remote.chat

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zallaro.remote.data.ImageTransferCoordinator
import com.zallaro.remote.ui.components.chat.localImageTransferCoordinator
import com.zallaro.remote.ui.components.localDimToastState
import com.zallaro.remote.ui.theme.localDimColors
import com.zallaro.remote.ui.theme.localDimShapes
import com.zallaro.remote.ui.theme.localDimSpacing
import com.zallaro.remote.ui.theme.localDimType

/** Stable hash of [stableId] used only by [RecyclerView] for row recycling. */
internal fun stableLongId(stableId: String): Long =
  stableId.hashCode().toLong() and 0x7fff_ffffL

/**
 * [RecyclerView.Adapter] that hosts each [MessageListRow] in a [ComposeView] holder.
 *
 * - Per-holder dispose-on-pool releases ([ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool]).
 * - Row heights are reported to [MessageRowHeightIndex] from the holder container's
 *   layout-change listener whenever a bound row is laid out with a positive height.
 * - The optional [ImageTransferCoordinator] is provided to row content through a composition local.
 */
class MessageListAdapter(
  private val rowHeights: MessageRowHeightIndex,
  private val imageTransferCoordinator: ImageTransferCoordinator? = null,
  /** Optional counter notified of every bound row. */
  private val bindCounter: MessageListBindCounter? = null,
) : ListAdapter<MessageListRow, MessageListAdapter.Holder>(DiffCallback) {

  private var theme: MessageListThemeSnapshot? = null
  private var onRetryMessage: (String) -> Unit = {}
  private var onRetryOlder: () -> Unit = {}
  private var onRewindFileHistory: () -> Unit = {}
  private var onReapplyFileHistory: () -> Unit = {}
  private var onToggleWork: (String) -> Unit = {}
  private var onToggleWorkDetail: (String) -> Unit = {}
  private var onLoadEarlierWork: (String) -> Unit = {}

  init {
    setHasStableIds(true)
  }

  fun updateBindings(
    theme: MessageListThemeSnapshot,
    onRetryMessage: (String) -> Unit,
    onRetryOlder: () -> Unit,
    onRewindFileHistory: () -> Unit = {},
    onReapplyFileHistory: () -> Unit = {},
    onToggleWork: (String) -> Unit = {},
    onToggleWorkDetail: (String) -> Unit = {},
    onLoadEarlierWork: (String) -> Unit = {},
  ) {
    // A theme change counts only when a theme was already set, so the first call never triggers a
    // full rebind. Bound rows capture the theme at bind time, so a new theme needs every row
    // rebound.
    val themeChanged = this.theme != null && this.theme != theme
    this.theme = theme
    this.onRetryMessage = onRetryMessage
    this.onRetryOlder = onRetryOlder
    this.onRewindFileHistory = onRewindFileHistory
    this.onReapplyFileHistory = onReapplyFileHistory
    this.onToggleWork = onToggleWork
    this.onToggleWorkDetail = onToggleWorkDetail
    this.onLoadEarlierWork = onLoadEarlierWork
    if (themeChanged && itemCount > 0) {
      notifyItemRangeChanged(0, itemCount)
    }
  }

  override fun getItemId(position: Int): Long = stableLongId(getItem(position).stableId)

  override fun getItemViewType(position: Int): Int = messageRowViewType(getItem(position)).ordinal

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
    // Every view type builds the same holder. The ordinal only keeps rows of different kinds in
    // separate recycle pools.
    require(viewType in MessageRowViewType.entries.indices) { "Unknown message row view type: $viewType" }
    val context = parent.context
    return Holder(
      context = context,
      onHeightChanged = rowHeights::record,
      imageTransferCoordinator = imageTransferCoordinator,
    )
  }

  override fun onCurrentListChanged(
    previousList: MutableList<MessageListRow>,
    currentList: MutableList<MessageListRow>,
  ) {
    // Keeps the height index in step with each committed list, including an empty one.
    rowHeights.updateRows(currentList)
  }

  override fun onBindViewHolder(holder: Holder, position: Int) {
    // updateBindings must run before the first bind, otherwise binding throws.
    val tokens = theme ?: error("MessageListAdapter theme must be set before binding")
    bindCounter?.record(getItem(position))
    // Callbacks read the adapter's current handlers when invoked, so later updates apply without rebinding.
    holder.bind(
      row = getItem(position),
      theme = tokens,
      retryMessage = { messageId -> onRetryMessage(messageId) },
      retryOlder = { onRetryOlder() },
      rewindFileHistory = { onRewindFileHistory() },
      reapplyFileHistory = { onReapplyFileHistory() },
      toggleWork = { groupId -> onToggleWork(groupId) },
      toggleWorkDetail = { sourceId -> onToggleWorkDetail(sourceId) },
      loadEarlierWork = { groupId -> onLoadEarlierWork(groupId) },
    )
  }

  override fun onViewRecycled(holder: Holder) {
    // Releases the composition and height listener before the holder enters the recycle pool.
    holder.releaseComposition()
    super.onViewRecycled(holder)
  }

  private object DiffCallback : DiffUtil.ItemCallback<MessageListRow>() {
    /**
     * Must compare the same value that getItemId hashes, or stable ids and diff identity disagree.
     */
    override fun areItemsTheSame(oldItem: MessageListRow, newItem: MessageListRow): Boolean =
      oldItem.stableId == newItem.stableId

    override fun areContentsTheSame(oldItem: MessageListRow, newItem: MessageListRow): Boolean =
      messageListRowContentsSame(oldItem, newItem)
  }

  /**
   * Holder that swaps composables under the same Compose hierarchy by `key(stableId)`. Owns
   * height measurement (via [heightListener]) and disposes the [ComposeView] when the holder
   * is recycled or detached.
   */
  class Holder(
    context: Context,
    private val onHeightChanged: (stableId: String, heightPx: Int) -> Unit,
    val imageTransferCoordinator: ImageTransferCoordinator?,
  ) : RecyclerView.ViewHolder(FrameLayout(context)) {
    private val container = itemView as FrameLayout
    private var composeView: ComposeView? = null
    private var heightListener: View.OnLayoutChangeListener? = null
    private var boundStableId: String? = null
    private var lastLayoutStableId: String? = null
    private var lastLayoutHeight = 0
    /** Increments on each [bind] and release so stale layout listeners ignore recycled rows. */
    private var bindGeneration: Long = 0L

    init {
      container.layoutParams = RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.MATCH_PARENT,
        RecyclerView.LayoutParams.WRAP_CONTENT,
      )
      container.setBackgroundColor(Color.TRANSPARENT)
    }

    internal fun getHostedComposeViewIdentity(): Int? = composeView?.let(System::identityHashCode)

    private fun installHeightListener(stableId: String, generation: Long) {
      // Keeps at most one height listener on the container per holder.
      heightListener?.let(container::removeOnLayoutChangeListener)
      val listener = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (generation != bindGeneration || stableId != boundStableId) return@OnLayoutChangeListener
        val measuredHeight = bottom - top
        val oldHeight = oldBottom - oldTop
        // Logs only a real resize of the row already measured here, e.g. 120 -> 180 px. The first
        // layout after a new id, and any zero-height pass, are not logged.
        val changedWhileHostingSameRow = stableId == lastLayoutStableId && lastLayoutHeight > 0 &&
          measuredHeight > 0 && measuredHeight != lastLayoutHeight
        if (changedWhileHostingSameRow) {
          Log.d(
            "DimRemotePaging",
            "row height changed id=${traceId(stableId)} height=$lastLayoutHeight->$measuredHeight layoutOldHeight=$oldHeight",
          )
        }
        // A zero height is still remembered so the next positive height is not treated as a
        // resize. Only positive heights reach onHeightChanged.
        lastLayoutStableId = stableId
        lastLayoutHeight = measuredHeight
        if (measuredHeight > 0) onHeightChanged(stableId, measuredHeight)
      }
      heightListener = listener
      container.addOnLayoutChangeListener(listener)
    }

    private fun replaceComposeView(): ComposeView {
      composeView?.disposeComposition()
      container.removeAllViews()
      val composeView = ComposeView(container.context).apply {
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT,
        )
        setBackgroundColor(Color.TRANSPARENT)
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      }
      container.addView(composeView)
      this.composeView = composeView
      return composeView
    }

    fun bind(
      row: MessageListRow,
      theme: MessageListThemeSnapshot,
      retryMessage: (String) -> Unit,
      retryOlder: () -> Unit,
      rewindFileHistory: () -> Unit,
      reapplyFileHistory: () -> Unit,
      toggleWork: (String) -> Unit,
      toggleWorkDetail: (String) -> Unit,
      loadEarlierWork: (String) -> Unit,
    ) {
      // A different id resets the last height to 0, so the new row's first layout is not logged as
      // a resize of the previous row.
      val sameStableId = boundStableId == row.stableId
      if (!sameStableId) {
        lastLayoutStableId = row.stableId
        lastLayoutHeight = 0
      }
      boundStableId = row.stableId
      // The generation is bumped before the new listener captures it, so listeners from earlier
      // binds become stale.
      bindGeneration += 1L
      val generation = bindGeneration
      installHeightListener(row.stableId, generation)

      // The ComposeView is reused only when rebinding the same id. A different row gets a fresh
      // view, so no composition state carries over from the previous row.
      val composeView = if (sameStableId) composeView ?: replaceComposeView() else replaceComposeView()
      composeView.setContent {
        CompositionLocalProvider(
          localDimColors provides theme.colors,
          localDimType provides theme.type,
          localDimSpacing provides theme.spacing,
          localDimShapes provides theme.shapes,
          localDimToastState provides theme.toastState,
          localImageTransferCoordinator provides imageTransferCoordinator,
        ) {
          // Keying by stableId makes Compose discard remembered state whenever the hosted row's id
          // differs.
          key(row.stableId) {
            MessageListRowContent(
              row = row,
              onRetryMessage = retryMessage,
              onRetryOlder = retryOlder,
              onRewindFileHistory = rewindFileHistory,
              onReapplyFileHistory = reapplyFileHistory,
              onToggleWork = toggleWork,
              onToggleWorkDetail = toggleWorkDetail,
              onLoadEarlierWork = loadEarlierWork,
            )
          }
        }
      }
      // Forces a fresh measure pass when the hosted row changes, so the holder does not keep the
      // previous row's cached size.
      if (!sameStableId) {
        composeView.forceLayout()
        container.forceLayout()
      }
    }

    fun releaseComposition() {
      // Bump generation so pending layout callbacks ignore this recycled row.
      bindGeneration += 1L
      boundStableId = null
      heightListener?.let(container::removeOnLayoutChangeListener)
      heightListener = null
      composeView?.disposeComposition()
      composeView = null
      container.removeAllViews()
      container.forceLayout()
    }

  }
}
