/*
 * Connects a list of chat rows to RecyclerView, hosting each row's Compose UI in a FrameLayout
 * holder and feeding measured row heights to a shared height index. The host must call
 * updateBindings with a theme and handlers before any bind. onBindViewHolder then binds each
 * holder, whose layout listener records heights while a generation counter discards callbacks from
 * earlier binds or released holders. Row identity is the string stableId, which is hashed to a
 * Long for item ids and compared by DiffUtil. The top-level helpers choose view types, compute
 * diff stats, look up source items and build short log strings.
 */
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
import com.zallaro.remote.ui.components.chat.LocalImageTransferCoordinator
import com.zallaro.remote.ui.components.LocalDimToastState
import com.zallaro.remote.ui.theme.LocalDimColors
import com.zallaro.remote.ui.theme.LocalDimShapes
import com.zallaro.remote.ui.theme.LocalDimSpacing
import com.zallaro.remote.ui.theme.LocalDimType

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

  /**
   * Null until the first updateBindings; binding before that throws.
   */
  private var theme: MessageListThemeSnapshot? = null
  /**
   * Every handler starts as a no-op and is replaced on each updateBindings call.
   */
  private var onRetryMessage: (String) -> Unit = {}
  private var onRetryOlder: () -> Unit = {}
  private var onRewindFileHistory: () -> Unit = {}
  private var onReapplyFileHistory: () -> Unit = {}
  private var onToggleWork: (String) -> Unit = {}
  private var onToggleWorkDetail: (String) -> Unit = {}
  private var onLoadEarlierWork: (String) -> Unit = {}

  init {
    // Item ids come from getItemId below, so a row keeps its id across list submissions as long as
    // its stableId string is unchanged.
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
    // The first call, made while theme is still null, never counts as a change, so the initial
    // setup triggers no extra rebind.
    val themeChanged = this.theme != null && this.theme != theme
    this.theme = theme
    this.onRetryMessage = onRetryMessage
    this.onRetryOlder = onRetryOlder
    this.onRewindFileHistory = onRewindFileHistory
    this.onReapplyFileHistory = onReapplyFileHistory
    this.onToggleWork = onToggleWork
    this.onToggleWorkDetail = onToggleWorkDetail
    this.onLoadEarlierWork = onLoadEarlierWork
    // Rebinds every row so that each holder recomposes with the new theme tokens. Handler changes
    // alone need no rebind, because onBindViewHolder passes wrappers that read these fields at
    // call time.
    if (themeChanged && itemCount > 0) {
      notifyItemRangeChanged(0, itemCount)
    }
  }

  /**
   * The same stableId string always hashes to the same Long, so RecyclerView matches holders to
   * rows by content identity rather than by position.
   */
  override fun getItemId(position: Int): Long = stableLongId(getItem(position).stableId)

  /**
   * The enum ordinal serves as the view type, which keeps the recycle pools for compact, rich,
   * image and chrome rows separate.
   */
  override fun getItemViewType(position: Int): Int = messageRowViewType(getItem(position)).ordinal

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
    // Every valid view type builds the same Holder, so the type only decides which pool a holder
    // is reused from.
    require(viewType in MessageRowViewType.entries.indices) { "Unknown message row view type: $viewType" }
    val context = parent.context
    // Each holder reports its heights straight into the shared index through this reference.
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
    // Runs after each submitted list is committed, so the height index always knows the current
    // row order when the layout manager asks it for offsets and range.
    rowHeights.updateRows(currentList)
  }

  override fun onBindViewHolder(holder: Holder, position: Int) {
    // Throws IllegalStateException if updateBindings has not been called yet.
    val tokens = theme ?: error("MessageListAdapter theme must be set before binding")
    // Counts every bind, including the full rebinds caused by a theme change.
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
    // Releases the composition and height listener before the holder enters the pool, so a pooled
    // holder keeps no reference to its old row.
    holder.releaseComposition()
    super.onViewRecycled(holder)
  }

  private object DiffCallback : DiffUtil.ItemCallback<MessageListRow>() {
    /**
     * Rows with the same stableId are the same item, and content changes are then judged by
     * messageListRowContentsSame.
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
    /**
     * itemView is always the FrameLayout built in the constructor call, so this cast holds.
     */
    private val container = itemView as FrameLayout
    private var composeView: ComposeView? = null
    private var heightListener: View.OnLayoutChangeListener? = null
    /**
     * Id of the row currently bound, or null after release. The layout listener checks against it.
     */
    private var boundStableId: String? = null
    /**
     * Last height the listener saw for lastLayoutStableId. A value of 0 means that row has not
     * been measured since it was bound.
     */
    private var lastLayoutStableId: String? = null
    private var lastLayoutHeight = 0
    /** Increments on each [bind] and release so stale layout listeners ignore recycled rows. */
    private var bindGeneration: Long = 0L

    init {
      // Full width with wrapped height, so the row's height comes from its composed content.
      container.layoutParams = RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.MATCH_PARENT,
        RecyclerView.LayoutParams.WRAP_CONTENT,
      )
      container.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Identity hash of the hosted ComposeView, or null when none is attached. This lets a caller
     * tell whether a bind reused or replaced the view.
     */
    internal fun getHostedComposeViewIdentity(): Int? = composeView?.let(System::identityHashCode)

    private fun installHeightListener(stableId: String, generation: Long) {
      // Removes the previous listener first, so a holder never has more than one height listener
      // on its container.
      heightListener?.let(container::removeOnLayoutChangeListener)
      // The listener captures the id and generation from the time it was installed. Once a later
      // bind or a release bumps bindGeneration or clears boundStableId, its callbacks return
      // without doing anything.
      val listener = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (generation != bindGeneration || stableId != boundStableId) return@OnLayoutChangeListener
        val measuredHeight = bottom - top
        val oldHeight = oldBottom - oldTop
        // True only when this row already had a positive height and now measures a different
        // positive height, for example 120 to 180. The first measurement after a new bind starts
        // from 0 and is not logged.
        val changedWhileHostingSameRow = stableId == lastLayoutStableId && lastLayoutHeight > 0 &&
          measuredHeight > 0 && measuredHeight != lastLayoutHeight
        if (changedWhileHostingSameRow) {
          Log.d(
            "DimRemotePaging",
            "row height changed id=${traceId(stableId)} height=$lastLayoutHeight->$measuredHeight layoutOldHeight=$oldHeight",
          )
        }
        // Zero heights are stored too, so a row that drops to 0 and then grows is not logged as a
        // change from 0.
        lastLayoutStableId = stableId
        lastLayoutHeight = measuredHeight
        // Zero-height passes, such as before content has composed, are never sent to the height
        // index.
        if (measuredHeight > 0) onHeightChanged(stableId, measuredHeight)
      }
      heightListener = listener
      container.addOnLayoutChangeListener(listener)
    }

    private fun replaceComposeView(): ComposeView {
      // Disposes the old composition before its view is removed from the container.
      composeView?.disposeComposition()
      container.removeAllViews()
      val composeView = ComposeView(container.context).apply {
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT,
        )
        setBackgroundColor(Color.TRANSPARENT)
        // This strategy also disposes the composition when the view is detached or its holder is
        // released from the recycled view pool.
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
      // Rebinding the same row reuses the existing ComposeView and keeps the last measured height,
      // so change logging compares against that height.
      val sameStableId = boundStableId == row.stableId
      if (!sameStableId) {
        // The height is reset for a new row, so its first measurement is not compared with the
        // previous row's height.
        lastLayoutStableId = row.stableId
        lastLayoutHeight = 0
      }
      boundStableId = row.stableId
      // Bumped even when the id is unchanged, so the listener installed by the previous bind stops
      // firing.
      bindGeneration += 1L
      val generation = bindGeneration
      installHeightListener(row.stableId, generation)

      // A different id always gets a fresh ComposeView. The same id reuses the current view unless
      // releaseComposition has cleared it.
      val composeView = if (sameStableId) composeView ?: replaceComposeView() else replaceComposeView()
      composeView.setContent {
        CompositionLocalProvider(
          LocalDimColors provides theme.colors,
          LocalDimType provides theme.type,
          LocalDimSpacing provides theme.spacing,
          LocalDimShapes provides theme.shapes,
          LocalDimToastState provides theme.toastState,
          LocalImageTransferCoordinator provides imageTransferCoordinator,
        ) {
          // Keys the composition by stableId, so remembered state inside the row content belongs
          // to that row only.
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
      // For a new row, both views are marked for re-measure, so the next layout pass measures the
      // new content's height.
      if (!sameStableId) {
        composeView.forceLayout()
        container.forceLayout()
      }
    }

    fun releaseComposition() {
      // Bump generation so pending layout callbacks ignore this recycled row.
      bindGeneration += 1L
      boundStableId = null
      // The listener is detached and the composition disposed before the views are removed,
      // leaving an empty container for the pool.
      heightListener?.let(container::removeOnLayoutChangeListener)
      heightListener = null
      composeView?.disposeComposition()
      composeView = null
      container.removeAllViews()
      container.forceLayout()
    }

  }
}

/**
 * Same tag string that the holder's row-height log uses.
 */
internal const val OLDER_HISTORY_LOG_TAG: String = "DimRemotePaging"

internal const val TIMELINE_FLUSH_WINDOW_MS: Long = 100L

/**
 * Plain-text cells that fit these bounds use the compact cell.
 * Anything that is long, has many lines, or carries attachments
 * keeps the rich path.
 */
private const val COMPACT_TEXT_MAX_CHARS: Int = 240
/**
 * A row is compact only while its content has fewer newlines than this value. Two newlines (three
 * lines) stay compact, and three newlines make the row rich.
 */
private const val COMPACT_TEXT_MAX_LINES: Int = 3

/**
 * Maps each [MessageListRow] subtype to one of the reusable cell
 * skeletons. Plain-text rows that fit [COMPACT_TEXT_MAX_CHARS] /
 * [COMPACT_TEXT_MAX_LINES] resolve to [MessageRowViewType.COMPACT];
 * other messages fall back to the rich path.
 */
public fun messageRowViewType(row: MessageListRow): MessageRowViewType =
    when (row) {
        is MessageListRow.Message -> when {
            // Images are checked before attachments, so a message carrying both uses the IMAGE
            // cell.
            !row.images.isNullOrEmpty() -> MessageRowViewType.IMAGE
            row.item is ChatItem.ImageMessage -> MessageRowViewType.IMAGE
            !row.attachments.isNullOrEmpty() -> MessageRowViewType.RICH
            // For example, 200 characters split over two lines gives COMPACT. Either 241
            // characters or four lines gives RICH.
            row.item is ChatItem.TextMessage &&
                row.item.content.length <= COMPACT_TEXT_MAX_CHARS &&
                row.item.content.count { it == '\n' } < COMPACT_TEXT_MAX_LINES -> MessageRowViewType.COMPACT
            else -> MessageRowViewType.RICH
        }
        is MessageListRow.WorkDetail -> when (val item = row.item) {
            is ChatItem.ImageMessage -> MessageRowViewType.IMAGE
            is ChatItem.FileMessage -> MessageRowViewType.RICH
            else -> MessageRowViewType.COMPACT
        }
        is MessageListRow.WorkHeader,
        is MessageListRow.LoadEarlierWork -> MessageRowViewType.COMPACT
        is MessageListRow.TurnOutput -> MessageRowViewType.RICH
        // Typing is a singleton row, so it is matched by equality instead of a type check.
        MessageListRow.Typing,
        is MessageListRow.Separator,
        is MessageListRow.Error,
        is MessageListRow.Processing -> MessageRowViewType.CHROME
    }

public fun messageListDiffStats(
    previous: List<MessageListRow>,
    next: List<MessageListRow>,
): MessageListDiffStats {
    // associateBy keeps only the last row for a repeated id, so a smaller map means duplicates
    // were present. The require calls then throw IllegalArgumentException.
    val previousById = previous.associateBy { it.stableId }
    val nextById = next.associateBy { it.stableId }
    require(previousById.size == previous.size) { "Previous row ids must be unique" }
    require(nextById.size == next.size) { "Next row ids must be unique" }

    // Only ids present in both lists can count as changed.
    val stableIds = previousById.keys intersect nextById.keys
    // The arguments, in order, are: ids only in next, ids only in previous, and shared ids whose
    // contents differ according to messageListRowContentsSame.
    return MessageListDiffStats(
        nextById.keys - previousById.keys,
        previousById.keys - nextById.keys,
        stableIds.filterTo(mutableSetOf()) { stableId ->
            val before = checkNotNull(previousById[stableId])
            val after = checkNotNull(nextById[stableId])
            // Uses the same content rule as the adapter's DiffUtil callback, so these stats match
            // what the adapter would rebind.
            !messageListRowContentsSame(before, after)
        },
    )
}

public fun messageListRowContentsSame(
    oldItem: MessageListRow,
    newItem: MessageListRow,
): Boolean {
    // WorkHeader fields outside this comparison, such as sourceItemIds, never mark a header as
    // changed, so DiffUtil does not rebind it for those.
    if (oldItem is MessageListRow.WorkHeader && newItem is MessageListRow.WorkHeader) {
        // WorkHeader rows compare only summary, running state, spacing and expansion.
        return oldItem.summary == newItem.summary &&
            oldItem.running == newItem.running &&
            oldItem.topSpacing == newItem.topSpacing &&
            oldItem.expanded == newItem.expanded
    }
    // Every other pairing, including rows of different types, falls back to equals.
    return oldItem == newItem
}

/**
 * Collects into a set, so an id listed by several rows appears once.
 */
internal fun List<MessageListRow>.sourceItemIds(): Set<String> =
    asSequence()
        .flatMapTo(mutableSetOf()) { it.sourceItemIdsForLookup().asSequence() }

/**
 * Returns the stableId of the first row that has any source item, trimmed for logs, or null when
 * no row has one.
 */
internal fun List<MessageListRow>.firstContentId(): String? =
    traceRowId(firstOrNull { it.sourceItemIdsForLookup().isNotEmpty() }?.stableId)

internal fun List<MessageListRow>.lastContentId(): String? =
    traceRowId(lastOrNull { it.sourceItemIdsForLookup().isNotEmpty() }?.stableId)

/**
 * Keeps the last 64 characters and leaves shorter strings unchanged.
 */
private fun traceRowId(value: String?): String? =
    value?.takeLast(64)

/**
 * Turns a RecyclerView scroll-state constant into a short log label and keeps any unknown value
 * visible.
 */
internal fun Int.traceScrollState(): String =
    when (this) {
        RecyclerView.SCROLL_STATE_IDLE -> "idle"
        RecyclerView.SCROLL_STATE_DRAGGING -> "dragging"
        RecyclerView.SCROLL_STATE_SETTLING -> "settling"
        else -> "unknown($this)"
    }

/**
 * Samples at most three values, each cut to its last 48 characters. For example, a, b, c, d gives
 * "[a, b, c]".
 */
internal fun Iterable<String>.traceSample(): String =
    take(3).joinToString(prefix = "[", postfix = "]") { it.takeLast(48) }

/**
 * Returns true iff [this] row carries a [ChatItem] whose id
 * matches [sourceItemId]: a message or WorkHeader listing it among
 * its source items, or a WorkDetail for that item.
 */
public fun MessageListRow.containsSourceItem(sourceItemId: String): Boolean =
    when (this) {
        is MessageListRow.Message -> sourceItemId in sourceItemIds
        is MessageListRow.WorkHeader -> sourceItemId in sourceItemIds
        is MessageListRow.WorkDetail -> item.id == sourceItemId
        is MessageListRow.TurnOutput -> false
        is MessageListRow.Separator,
        is MessageListRow.Processing,
        is MessageListRow.Error,
        is MessageListRow.LoadEarlierWork,
        MessageListRow.Typing -> false
    }

/**
 * A WorkDetail contributes its own item id. TurnOutput, chrome and load-earlier rows contribute
 * none, so lookups and first/last content ids skip them.
 */
internal fun MessageListRow.sourceItemIdsForLookup(): List<String> =
    when (this) {
        is MessageListRow.Message -> sourceItemIds
        is MessageListRow.WorkHeader -> sourceItemIds
        is MessageListRow.WorkDetail -> listOf(item.id)
        is MessageListRow.TurnOutput -> emptyList()
        is MessageListRow.Separator,
        is MessageListRow.Processing,
        is MessageListRow.Error,
        is MessageListRow.LoadEarlierWork,
        MessageListRow.Typing -> emptyList()
    }

/**
 * The source item that identifies a row: the last source item id of a message/header,
 * or the detail item's own id. Null when the row has no source item.
 */
internal fun MessageListRow.anchorSourceItemId(): String? =
    (this as? MessageListRow.WorkDetail)?.item?.id ?: sourceItemIdsForLookup().lastOrNull()

/**
 * How far the item's bottom lies below the viewport bottom; never negative.
 */
public fun bottomCorrectionDelta(itemBottomPx: Int, viewportBottomPx: Int): Int =
    (itemBottomPx - viewportBottomPx).coerceAtLeast(0)

/**
 * Offset that re-pins the item's bottom to the viewport bottom while following the end,
 * or null when not following the bottom.
 */
public fun bottomInsetRepinDelta(
    itemBottomPx: Int,
    viewportBottomPx: Int,
    followingBottom: Boolean,
): Int? = if (followingBottom) itemBottomPx - viewportBottomPx else null

/** 64-bit FNV-1a hash of the UTF-8 bytes of [value]. */
public fun stableLongId(value: String): Long {
    // Signed Long form of the FNV-1a 64-bit offset basis. Long overflow wraps, and the multiply
    // below depends on that.
    var hash = -3750763034362895579L
    for (byte in value.encodeToByteArray()) {
        // Masking turns the signed byte into 0..255. For example, byte -1 becomes 255 instead of
        // sign-extending to all ones.
        hash = hash xor (byte.toLong() and 0xffL)
        // Multiplying after the xor is the FNV-1a order. Swapping the two steps would give
        // different ids for the same string.
        hash *= 1099511628211L
    }
    return hash
}
