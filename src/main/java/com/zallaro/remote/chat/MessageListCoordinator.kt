/*
 * Drives a chat message RecyclerView. It turns timeline input or ready-made rows into adapter
 * submissions, keeps the list pinned to its end while the user follows it, and holds the visible
 * row steady when older history pages arrive or row heights change. Ordinary submissions are
 * throttled to one per 100 ms. They pass through a pending slot guarded by a revision counter,
 * while page submissions cancel that slot and restore a captured anchor after layout. Revision and
 * generation counters let posted callbacks see that newer work or a user scroll has superseded
 * them. attach must be called first; before it, incoming rows are only stored.
 */
package com.zallaro.remote.chat

import android.os.SystemClock
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zallaro.remote.data.ImageTransferCoordinator
import com.zallaro.remote.rcp.RcpTurnOutput
import kotlin.math.abs

/**
 * topThresholdPx is how far the first row's top may sit above the top padding and still count as
 * near the top. onShowJumpChanged is called only when the jump-to-bottom visibility actually
 * changes.
 */
internal class MessageListCoordinator(
  private val topThresholdPx: Int,
  estimatedRowHeightPx: Int,
  bindCounter: MessageListBindCounter? = null,
  imageTransferCoordinator: ImageTransferCoordinator? = null,
  private val onShowJumpChanged: (Boolean) -> Unit,
) {
  /**
   * Shared by the adapter and the layout manager, and its callbacks are wired in attach, so
   * measured heights reach both layout and the passive-anchor logic.
   */
  private val rowHeights = MessageRowHeightIndex(estimatedRowHeightPx)
  private val adapter = MessageListAdapter(rowHeights, imageTransferCoordinator, bindCounter)
  /**
   * The toggle methods change state on this instance, and the stored input is projected through it
   * again, so expansions survive reprojection.
   */
  private val timelineProjector = MessageTimelineProjector()
  private lateinit var recyclerView: RecyclerView
  private lateinit var layoutManager: LinearLayoutManager
  private var latestRows: List<MessageListRow> = emptyList()
  private var latestState = OlderHistoryState()
  /**
   * Returns the id of an accepted request, or null when nothing was started; the default starts
   * nothing.
   */
  private var onLoadOlder: () -> Long? = { null }
  private var onRetryOlder: () -> Long? = { null }
  private var onViewportApplied: (Long) -> Unit = {}
  private var onUserDrag: () -> Unit = {}
  private val topEntryLatch = OlderHistoryTopEntryLatch()
  /**
   * True while new rows should keep the list at its end. A user drag clears it, and settling with
   * nothing left below sets it again.
   */
  private var followingBottom = true
  /**
   * Set around scrolls started here, so onScrolled does not count them as user movement or as
   * leaving the bottom.
   */
  private var programmaticScroll = false
  /**
   * Bumped by every bottom scroll and by a user takeover; a posted bottom pass runs only if the
   * value it captured still matches.
   */
  private var bottomScrollRevision = 0L
  private var initialPositioned = false
  private var lastShowJump = false
  private var lastGateTrace: String? = null
  private var lastImeBottomPx = 0
  private var lastBottomContentInsetPx = 0
  private var pinBottomDuringImeOpening = false
  private var userScrollActive = false
  /**
   * Bumped on each user scroll step and on each takeover. Anchors record it and are skipped once
   * it has moved on.
   */
  private var userScrollGeneration = 0L
  /**
   * Each ordinary submit takes a new value, and a delayed flush carrying an older value does
   * nothing.
   */
  private var ordinarySubmitRevision = 0L
  /**
   * MIN_VALUE means no ordinary submit has happened yet, so the first one is never delayed.
   */
  private var lastOrdinarySubmitAtMs = Long.MIN_VALUE
  /**
   * Newest rows waiting for a throttled flush, or null when nothing is pending.
   */
  private var pendingOrdinaryRows: List<MessageListRow>? = null
  /**
   * Per-gesture counters reset on each drag; they feed only the settle trace.
   */
  private var gestureNetDy = 0
  private var gestureScrollEvents = 0
  private var gestureDirectionReversals = 0
  private var lastGestureDirection = 0
  /**
   * Open older-history request together with the anchor captured for it. While it is set, passive
   * anchoring and new page requests are suspended.
   */
  private var pageTransaction: PageTransaction? = null
  /**
   * Id of the Ready snapshot already restored and acknowledged, so later updates during the same
   * Ready phase do not submit it again.
   */
  private var appliedReadyRequestId: Long? = null
  /**
   * Last anchor captured while the list rested away from the bottom; it is reapplied when row
   * heights change.
   */
  private var passiveAnchor: Anchor? = null
  private var passiveRestorePosted = false
  private var passiveRestoreRevision = 0L
  private var pendingPassiveRestore: PassiveAnchorTransaction? = null
  /**
   * Coalesces following repins so a burst of height changes schedules one layout wait.
   */
  private var followingRepinPosted = false
  /**
   * Cleared by update(), so work-group toggles, which must reproject, fail fast until
   * updateTimeline supplies input again.
   */
  private var latestProjectionInput: ProjectionInput? = null

  fun attach(recyclerView: RecyclerView) {
    this.recyclerView = recyclerView
    layoutManager = MessageLinearLayoutManager(recyclerView.context, rowHeights).apply {
      stackFromEnd = false
    }
    recyclerView.layoutManager = layoutManager
    recyclerView.adapter = adapter
    // Without an item animator, each commit lays rows out at their final positions for the anchor
    // and bottom corrections to measure.
    recyclerView.itemAnimator = null
    recyclerView.clipToPadding = false
    rowHeights.onMetricsChanged = { recyclerView.requestLayout() }
    // Any measured height change may shift the viewport, so it is routed to the repin or
    // passive-restore logic.
    rowHeights.onHeightChanged = { _, _, _ -> onPassiveRowHeightChanged() }
    recyclerView.addOnScrollListener(scrollListener)
    recyclerView.addOnItemTouchListener(backgroundTapListener(recyclerView))
  }

  /**
   * Takes already-built rows and drops the stored projection input, so work-group toggles throw
   * until the next updateTimeline call.
   */
  fun update(
    rows: List<MessageListRow>,
    state: OlderHistoryState,
    theme: MessageListThemeSnapshot,
    onLoadOlder: () -> Long?,
    onRetryOlder: () -> Long?,
    onRetryMessage: (String) -> Unit,
    onRewindFileHistory: () -> Unit = {},
    onReapplyFileHistory: () -> Unit = {},
    onViewportApplied: (Long) -> Unit,
    onUserDrag: () -> Unit,
  ) {
    latestProjectionInput = null
    updateRows(
      rows,
      state,
      theme,
      onLoadOlder,
      onRetryOlder,
      onRetryMessage,
      onRewindFileHistory,
      onReapplyFileHistory,
      onViewportApplied,
      onUserDrag,
    )
  }

  /**
   * Builds rows through the projector and keeps the input, so later work-group toggles can
   * reproject without a new update.
   */
  fun updateTimeline(
    items: List<ChatItem>,
    showTyping: Boolean,
    showProcessing: Boolean,
    activeTurnClock: ActiveTurnClock?,
    olderHistoryError: String?,
    fileSessionId: String?,
    turnOutput: RcpTurnOutput?,
    fileHistoryActionPending: Boolean,
    state: OlderHistoryState,
    theme: MessageListThemeSnapshot,
    onLoadOlder: () -> Long?,
    onRetryOlder: () -> Long?,
    onRetryMessage: (String) -> Unit,
    onRewindFileHistory: () -> Unit = {},
    onReapplyFileHistory: () -> Unit = {},
    onViewportApplied: (Long) -> Unit,
    onUserDrag: () -> Unit,
  ) {
    val input = ProjectionInput(
      items = items,
      showTyping = showTyping,
      showProcessing = showProcessing,
      activeTurnClock = activeTurnClock,
      olderHistoryError = olderHistoryError,
      fileSessionId = fileSessionId,
      turnOutput = turnOutput,
      fileHistoryActionPending = fileHistoryActionPending,
    )
    latestProjectionInput = input
    updateRows(
      project(input),
      state,
      theme,
      onLoadOlder,
      onRetryOlder,
      onRetryMessage,
      onRewindFileHistory,
      onReapplyFileHistory,
      onViewportApplied,
      onUserDrag,
    )
  }

  /**
   * Id validation throws before anything is stored, so a bad row list leaves the previous rows,
   * state and callbacks in place. The rows then go through the paging gates in applyLatestRows.
   */
  private fun updateRows(
    rows: List<MessageListRow>,
    state: OlderHistoryState,
    theme: MessageListThemeSnapshot,
    onLoadOlder: () -> Long?,
    onRetryOlder: () -> Long?,
    onRetryMessage: (String) -> Unit,
    onRewindFileHistory: () -> Unit,
    onReapplyFileHistory: () -> Unit,
    onViewportApplied: (Long) -> Unit,
    onUserDrag: () -> Unit,
  ) {
    validateStableIds(rows)
    latestRows = rows
    latestState = state
    this.onLoadOlder = onLoadOlder
    this.onRetryOlder = onRetryOlder
    this.onViewportApplied = onViewportApplied
    this.onUserDrag = onUserDrag
    adapter.updateBindings(
      theme = theme,
      onRetryMessage = onRetryMessage,
      onRetryOlder = { retryOlder() },
      onRewindFileHistory = onRewindFileHistory,
      onReapplyFileHistory = onReapplyFileHistory,
      onToggleWork = ::toggleWorkGroup,
      onToggleWorkDetail = ::toggleWorkDetail,
      onLoadEarlierWork = ::loadEarlierWorkGroup,
    )
    applyLatestRows()
  }

  private fun project(input: ProjectionInput): List<MessageListRow> =
    timelineProjector.project(
      items = input.items,
      showTyping = input.showTyping,
      showProcessing = input.showProcessing,
      activeTurnClock = input.activeTurnClock,
      olderHistoryError = input.olderHistoryError,
      fileSessionId = input.fileSessionId,
      turnOutput = input.turnOutput,
      fileHistoryActionPending = input.fileHistoryActionPending,
    )

  internal fun toggleWorkGroup(groupId: String) {
    timelineProjector.toggleWork(groupId)
    reprojectAfterWorkInteraction(groupId)
  }

  /**
   * The detail row must be rendered exactly once, because the group id used for re-anchoring comes
   * from it; zero or several matches throw.
   */
  internal fun toggleWorkDetail(sourceId: String) {
    val group = checkNotNull(
      latestRows
        .filterIsInstance<MessageListRow.WorkDetail>()
        .singleOrNull { it.item.id == sourceId },
    ) { "Unknown rendered work detail: $sourceId" }
    timelineProjector.toggleWorkDetail(sourceId)
    reprojectAfterWorkInteraction(group.groupId)
  }

  internal fun loadEarlierWorkGroup(groupId: String) {
    timelineProjector.loadEarlierWork(groupId)
    reprojectAfterWorkInteraction(groupId)
  }

  /**
   * Commits reprojected rows at once, bypassing both the throttle and the paging gates, and keeps
   * the viewport steady around the toggled group.
   */
  private fun reprojectAfterWorkInteraction(groupId: String) {
    val input = checkNotNull(latestProjectionInput) {
      "Timeline projection input is unavailable"
    }
    val rows = project(input)
    validateStableIds(rows)
    latestRows = rows
    // Counts as user movement, so a page anchor captured earlier is skipped rather than restored
    // over this change.
    userScrollGeneration++
    val anchor = captureAnchor("work-header:$groupId")
    // Cancels any throttled flush. The timestamp makes the next ordinary submit wait the minimum
    // interval after this commit.
    ordinarySubmitRevision++
    pendingOrdinaryRows = null
    lastOrdinarySubmitAtMs = SystemClock.uptimeMillis()
    // Stops following and voids posted bottom passes, so the list does not jump to its end after
    // the toggle.
    followingBottom = false
    bottomScrollRevision++
    invalidatePassiveAnchor()
    adapter.submitList(rows) {
      if (anchor != null) queuePassiveRestore(anchor) else updateJumpVisibility()
    }
  }

  /**
   * Refused while the user is scrolling, when the list is empty, or when not forced and not
   * following. A forced call also restarts following and voids anchors.
   */
  fun scrollToBottom(force: Boolean, animate: Boolean) {
    if (userScrollActive || (!force && !followingBottom) || adapter.itemCount == 0) return
    if (force) {
      followingBottom = true
      invalidatePassiveAnchor()
      userScrollGeneration++
    }
    programmaticScroll = true
    val revision = ++bottomScrollRevision
    val target = adapter.itemCount - 1
    if (animate) {
      recyclerView.smoothScrollToPosition(target)
    } else {
      // If the last row is already laid out, only a measured correction is scrolled. Otherwise the
      // positional jump brings it into layout first.
      val lastView = layoutManager.findViewByPosition(target)
      if (lastView == null) {
        recyclerView.scrollToPosition(target)
      } else {
        scrollAttachedLastItemToBottom(lastView)
      }
    }
    // Second pass after the jump has been laid out. It is skipped if another bottom scroll or a
    // drag bumped the revision. Int.MAX_VALUE is limited by the layout manager to the remaining
    // content.
    recyclerView.post {
      if (revision != bottomScrollRevision) return@post
      val measuredTarget = layoutManager.findViewByPosition(target)
      if (measuredTarget == null) {
        recyclerView.scrollBy(0, Int.MAX_VALUE)
      } else {
        scrollAttachedLastItemToBottom(measuredTarget)
      }
      programmaticScroll = false
      updateJumpVisibility()
    }
  }

  /**
   * Stops any fling and clears user-scroll state so the forced scroll is not refused. Throttled
   * rows are flushed at once so the jump lands on the newest rows.
   */
  fun jumpToBottomFromUser() {
    recyclerView.stopScroll()
    userScrollActive = false
    programmaticScroll = false
    followingBottom = true
    invalidatePassiveAnchor()
    bottomScrollRevision++
    userScrollGeneration++
    if (pendingOrdinaryRows != null) {
      flushPendingOrdinaryRows(++ordinarySubmitRevision)
    }
    scrollToBottom(force = true, animate = false)
  }

  /**
   * Scrolls only when bottomCorrectionDelta reports a positive distance; zero or negative results
   * leave the list as it is.
   */
  private fun scrollAttachedLastItemToBottom(lastView: View) {
    val delta = bottomCorrectionDelta(
      layoutManager.getDecoratedBottom(lastView),
      recyclerView.height - recyclerView.paddingBottom,
    )
    if (delta > 0) {
      recyclerView.scrollBy(0, delta)
    }
  }

  /**
   * Works like a non-animated bottom scroll but never forces, so it acts only while following.
   * Used after inset and row-height changes.
   */
  private fun repinFollowingBottomAfterInsetChange() {
    if (userScrollActive || !followingBottom || adapter.itemCount == 0) return
    programmaticScroll = true
    val revision = ++bottomScrollRevision
    val target = adapter.itemCount - 1
    val lastView = layoutManager.findViewByPosition(target)
    if (lastView == null) {
      recyclerView.scrollToPosition(target)
    } else {
      repinAttachedLastItemToBottom(lastView)
    }
    recyclerView.post {
      if (revision != bottomScrollRevision) return@post
      val measuredTarget = layoutManager.findViewByPosition(target)
      if (measuredTarget != null) {
        repinAttachedLastItemToBottom(measuredTarget)
      } else {
        recyclerView.scrollBy(0, Int.MAX_VALUE)
      }
      programmaticScroll = false
      updateJumpVisibility()
    }
  }

  /**
   * bottomInsetRepinDelta may return null or a signed value, and any non-zero value is scrolled.
   */
  private fun repinAttachedLastItemToBottom(lastView: View) {
    val delta = bottomInsetRepinDelta(
      layoutManager.getDecoratedBottom(lastView),
      recyclerView.height - recyclerView.paddingBottom,
      followingBottom,
    )
    if (delta != null && delta != 0) {
      recyclerView.scrollBy(0, delta)
    }
  }

  /**
   * Only the first growth of an opening keyboard forces a bottom scroll. Example: 0 to 300 pins
   * and scrolls, 300 to 600 does nothing more, and 600 to 0 clears the pin for the next opening.
   * An equal value changes nothing.
   */
  fun onImeInsetChanged(bottomPx: Int) {
    require(bottomPx >= 0) { "IME bottom inset must be non-negative" }
    val previousBottom = lastImeBottomPx
    if (bottomPx > previousBottom && !pinBottomDuringImeOpening) {
      pinBottomDuringImeOpening = true
      scrollToBottom(force = true, animate = false)
    } else if (bottomPx < previousBottom) {
      pinBottomDuringImeOpening = false
    }
    lastImeBottomPx = bottomPx
  }

  /**
   * The inset is recorded even before attach, and repeated equal values are ignored. A following
   * list is repinned; otherwise only the jump button is re-evaluated.
   */
  fun onBottomContentInsetChanged(bottomPx: Int) {
    require(bottomPx >= 0) { "Bottom content inset must be non-negative" }
    if (bottomPx == lastBottomContentInsetPx) return
    lastBottomContentInsetPx = bottomPx
    if (!::recyclerView.isInitialized) return
    if (followingBottom) {
      repinFollowingBottomAfterInsetChange()
    } else {
      updateJumpVisibility()
    }
  }

  /**
   * Routes the latest rows by paging phase. Loading and Idle use the throttle, while Ready and a
   * matching Failed use anchored submits. This also runs again on scroll idle to release gates
   * that were waiting.
   */
  private fun applyLatestRows() {
    if (!::recyclerView.isInitialized) return
    when (val phase = latestState.phase) {
      is OlderHistoryPhase.Loading -> {
        // While a page request is open, rows that change the leading content are held back so the
        // page lands in one anchored submit. Other changes still go through the throttle.
        if (pageTransaction != null && containsPrefixMutation(adapter.currentList, latestRows)) {
          traceGate(
            phase.requestId,
            "loading_prefix_deferred",
            "adapterRows=${adapter.currentList.size} latestRows=${latestRows.size}",
          )
        } else {
          submitOrdinary(latestRows)
        }
      }
      is OlderHistoryPhase.Ready -> {
        // Ready waits until every source item of the page appears in the latest rows and the list
        // is idle. Each wait is only traced.
        val missing = phase.settlement.sourceItemIds.filter { sourceId ->
          latestRows.none { row -> row.containsSourceItem(sourceId) }
        }
        if (missing.isNotEmpty()) {
          traceGate(
            phase.settlement.requestId,
            "ready_waiting_rows",
            "missing=${missing.size} sample=${missing.traceSample()} latestRows=${latestRows.size} latestSources=${latestRows.sourceItemIds().size}",
          )
        } else if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
          traceGate(
            phase.settlement.requestId,
            "ready_waiting_idle",
            "scrollState=${recyclerView.scrollState} userGeneration=$userScrollGeneration",
          )
        } else if (appliedReadyRequestId != phase.settlement.requestId) {
          // Reuses the transaction from requestOlder when the ids match, so the anchor from
          // request time is restored; otherwise the anchor is captured now.
          val transaction = pageTransaction
            ?.takeIf { it.requestId == phase.settlement.requestId }
            ?: PageTransaction(phase.settlement.requestId, captureAnchor())
          pageTransaction = transaction
          val oldIds = adapter.currentList.sourceItemIds()
          val newIds = latestRows.sourceItemIds()
          traceGate(
            phase.settlement.requestId,
            "ready_submitting",
            "adapterRows=${adapter.currentList.size} latestRows=${latestRows.size} adapterSources=${oldIds.size} latestSources=${newIds.size} newSources=${(newIds - oldIds).size} pageSources=${phase.settlement.sourceItemIds.size} anchor=${traceId(transaction.anchor?.stableId)}",
          )
          submitWithAnchor(latestRows, transaction, acknowledge = true)
        } else {
          traceGate(phase.settlement.requestId, "ready_already_applied", "")
        }
      }
      is OlderHistoryPhase.Failed -> {
        // A failed request opened here is still submitted anchored but without acknowledgement.
        // Any other failure uses the throttle.
        val transaction = pageTransaction?.takeIf { it.requestId == phase.requestId }
        if (transaction != null) {
          submitWithAnchor(latestRows, transaction, acknowledge = false)
        } else {
          submitOrdinary(latestRows)
        }
      }
      // Idle clears all paging bookkeeping, so the next Ready phase is treated as new and its
      // traces are not deduplicated against old ones.
      OlderHistoryPhase.Idle -> {
        pageTransaction = null
        appliedReadyRequestId = null
        lastGateTrace = null
        submitOrdinary(latestRows)
      }
    }
  }

  /**
   * Example: the last flush was 30 ms ago and nothing is immediate, so a flush is posted 70 ms
   * later. A second call 20 ms after that posts after 50 ms with a new revision, so only the
   * newest rows commit.
   */
  private fun submitOrdinary(rows: List<MessageListRow>) {
    pendingOrdinaryRows = rows
    val now = SystemClock.uptimeMillis()
    val sameOrder = adapter.currentList.map { it.stableId } == rows.map { it.stableId }
    // Commits at once into an empty list, when boundary rows differ, or when the user is scrolling
    // and row order changed.
    val immediate = adapter.currentList.isEmpty() ||
      hasImmediateBoundaryChange(adapter.currentList, rows) ||
      (userScrollActive && !sameOrder)
    val sinceLastSubmit = when {
      lastOrdinarySubmitAtMs == Long.MIN_VALUE -> Long.MAX_VALUE
      else -> now - lastOrdinarySubmitAtMs
    }
    val delayMs = if (immediate || sinceLastSubmit >= OrdinaryCommitMinimumIntervalMs) {
      0L
    } else {
      OrdinaryCommitMinimumIntervalMs - sinceLastSubmit
    }
    val revision = ++ordinarySubmitRevision
    if (delayMs == 0L) {
      flushPendingOrdinaryRows(revision)
    } else {
      recyclerView.postDelayed({ flushPendingOrdinaryRows(revision) }, delayMs)
    }
  }

  /**
   * Following and the passive anchor are captured before the commit because the callback runs
   * after the list changed. The first non-empty commit always forces a bottom scroll; after that,
   * following wins over anchoring.
   */
  private fun flushPendingOrdinaryRows(revision: Long) {
    if (revision != ordinarySubmitRevision) return
    val rows = pendingOrdinaryRows ?: return
    pendingOrdinaryRows = null
    lastOrdinarySubmitAtMs = SystemClock.uptimeMillis()
    val followBottom = followingBottom
    val preserveAnchor = capturePassiveAnchor()?.also { passiveAnchor = it }
    adapter.submitList(rows) {
      when {
        !initialPositioned && rows.isNotEmpty() -> {
          initialPositioned = true
          scrollToBottom(force = true, animate = false)
        }
        followBottom -> scrollToBottom(force = false, animate = false)
        preserveAnchor != null -> queuePassiveRestore(preserveAnchor)
        else -> updateJumpVisibility()
      }
    }
  }

  // Errors, turn output and error/permission messages are committed without throttling.
  private fun hasImmediateBoundaryChange(
    previous: List<MessageListRow>,
    next: List<MessageListRow>,
  ): Boolean {
    // Compares the filtered sublists with equals, so any difference in boundary rows, as equals
    // defines it, triggers an immediate commit.
    fun boundaries(rows: List<MessageListRow>): List<MessageListRow> = rows.filter { row ->
      row is MessageListRow.Error ||
        row is MessageListRow.TurnOutput ||
        (
          row is MessageListRow.Message &&
            (row.item is ChatItem.ErrorMessage || row.item is ChatItem.PermissionRequest)
          )
    }
    return boundaries(previous) != boundaries(next)
  }

  /**
   * Cancels any throttled flush first, so a late ordinary commit cannot replace the page snapshot
   * before its anchor is restored.
   */
  private fun submitWithAnchor(
    rows: List<MessageListRow>,
    transaction: PageTransaction,
    acknowledge: Boolean,
  ) {
    ordinarySubmitRevision++
    pendingOrdinaryRows = null
    adapter.submitList(rows) {
      if (!isCurrentTransaction(transaction, acknowledge)) return@submitList
      Log.d(
        TraceTag,
        "snapshot committed requestId=${transaction.requestId} rows=${rows.size} sources=${rows.sourceItemIds().size} first=${rows.firstContentId()} last=${rows.lastContentId()} anchor=${traceId(transaction.anchor?.stableId)}",
      )
      afterNextLayout {
        restoreVisibleAnchor(transaction, acknowledge, attemptsRemaining = 2)
      }
    }
  }

  /**
   * Restores the page anchor over up to three tries, counting the first call with two attempts. It
   * gives up without restoring when the user scrolled since capture, the list is moving, or the
   * row never appears.
   */
  internal fun restoreVisibleAnchor(
    transaction: PageTransaction,
    acknowledge: Boolean,
    attemptsRemaining: Int,
  ) {
    if (!isCurrentTransaction(transaction, acknowledge)) return
    val capturedAnchor = transaction.anchor
    if (capturedAnchor == null || capturedAnchor.scrollGeneration != userScrollGeneration) {
      Log.d(
        TraceTag,
        "anchor skipped requestId=${transaction.requestId} anchor=${traceId(capturedAnchor?.stableId)} source=${traceId(capturedAnchor?.sourceItemId)} capturedGeneration=${capturedAnchor?.scrollGeneration} currentGeneration=$userScrollGeneration scrollState=${recyclerView.scrollState}",
      )
      finishPageTransaction(transaction, acknowledge, restored = false)
      return
    }
    if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
      Log.d(
        TraceTag,
        "anchor skipped requestId=${transaction.requestId} anchor=${traceId(capturedAnchor.stableId)} source=${traceId(capturedAnchor.sourceItemId)} capturedGeneration=${capturedAnchor.scrollGeneration} currentGeneration=$userScrollGeneration scrollState=${recyclerView.scrollState}",
      )
      finishPageTransaction(transaction, acknowledge, restored = false)
      return
    }
    val rows = adapter.currentList
    // Falls back to any row holding the anchor's source item, in case regrouping changed the row's
    // stable id.
    val liveIndex = rows.indexOfFirst {
      it.stableId == capturedAnchor.stableId && it.containsSourceItem(capturedAnchor.sourceItemId)
    }.takeIf { it >= 0 } ?: rows.indexOfFirst {
      it.containsSourceItem(capturedAnchor.sourceItemId)
    }
    val anchorView = liveIndex.takeIf { it >= 0 }?.let(layoutManager::findViewByPosition)
    if (anchorView == null) {
      if (attemptsRemaining == 0) {
        finishPageTransaction(transaction, acknowledge, restored = false)
      } else {
        afterNextLayout {
          restoreVisibleAnchor(
            transaction,
            acknowledge,
            attemptsRemaining - 1,
          )
        }
      }
      return
    }

    // Example: captured offset -40 and the row's top now at 1160 past the padding gives a
    // correction of 1200, and scrolling down 1200 returns it to -40. Differences of one pixel are
    // tolerated.
    val correction = layoutManager.getDecoratedTop(anchorView) - recyclerView.paddingTop -
      capturedAnchor.offsetPx
    if (abs(correction) > 1) {
      programmaticScroll = true
      recyclerView.scrollBy(0, correction)
      programmaticScroll = false
    }
    val verifiedAnchor = layoutManager.findViewByPosition(liveIndex)
    val verificationError = verifiedAnchor?.let {
      abs(layoutManager.getDecoratedTop(it) - recyclerView.paddingTop - capturedAnchor.offsetPx)
    }
    // The scroll may trigger relayout that moves the row again, so a residual error of more than
    // one pixel is retried after the next layout.
    if (verificationError != null && verificationError > 1 && attemptsRemaining > 0) {
      Log.d(
        TraceTag,
        "anchor retry requestId=${transaction.requestId} correction=$correction error=$verificationError attemptsRemaining=$attemptsRemaining",
      )
      afterNextLayout {
        restoreVisibleAnchor(transaction, acknowledge, attemptsRemaining - 1)
      }
      return
    }
    finishPageTransaction(
      transaction,
      acknowledge,
      restored = verificationError != null && verificationError <= 1,
    )
  }

  /**
   * Runs only for the current transaction. Acknowledging records the id so the same Ready phase is
   * not resubmitted and tells the caller the viewport is settled.
   */
  private fun finishPageTransaction(
    transaction: PageTransaction,
    acknowledge: Boolean,
    restored: Boolean,
  ) {
    if (!isCurrentTransaction(transaction, acknowledge)) return
    pageTransaction = null
    if (acknowledge) {
      appliedReadyRequestId = transaction.requestId
      Log.d(
        TraceTag,
        "viewport acknowledged requestId=${transaction.requestId} restored=$restored",
      )
      onViewportApplied(transaction.requestId)
    }
    updateJumpVisibility()
    // Taken after pageTransaction is cleared, since passive capture is refused while a page is
    // open.
    refreshPassiveAnchor()
  }

  /**
   * A transaction is current only if it is still the open one and the paging phase still names its
   * id, Ready when acknowledging and Failed otherwise.
   */
  private fun isCurrentTransaction(
    transaction: PageTransaction,
    acknowledge: Boolean,
  ): Boolean {
    val current = pageTransaction
    if (current?.requestId != transaction.requestId) return false
    return if (acknowledge) {
      val ready = latestState.phase as? OlderHistoryPhase.Ready
      ready?.settlement?.requestId == transaction.requestId
    } else {
      val failed = latestState.phase as? OlderHistoryPhase.Failed
      failed?.requestId == transaction.requestId
    }
  }

  /**
   * Runs the block once after the next layout. When detached it runs immediately. Otherwise
   * whichever comes first wins: the layout-change listener or an animation-frame fallback.
   */
  private fun afterNextLayout(block: () -> Unit) {
    if (!recyclerView.isAttachedToWindow) {
      block()
      return
    }
    var completed = false
    val listener = object : View.OnLayoutChangeListener {
      override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
      ) {
        if (completed) return
        completed = true
        view.removeOnLayoutChangeListener(this)
        block()
      }
    }

    // The fallback waits while layout is still requested, for at most three more frames. When
    // remainingFrames reaches zero, it runs the block anyway.
    fun scheduleFallback(remainingFrames: Int) {
      recyclerView.postOnAnimation {
        if (completed) return@postOnAnimation
        if (recyclerView.isLayoutRequested && remainingFrames != 0) {
          scheduleFallback(remainingFrames - 1)
          return@postOnAnimation
        }
        completed = true
        recyclerView.removeOnLayoutChangeListener(listener)
        block()
      }
    }

    recyclerView.addOnLayoutChangeListener(listener)
    recyclerView.requestLayout()
    scheduleFallback(remainingFrames = 3)
  }

  /**
   * Opens at most one request: none while a transaction is open, no more history exists, or the
   * phase is not Idle. A null id from the callback leaves no transaction, so the next top entry
   * may try again.
   */
  private fun requestOlder() {
    if (
      pageTransaction != null ||
      !latestState.hasMore ||
      latestState.phase !is OlderHistoryPhase.Idle
    ) {
      return
    }
    val capturedAnchor = captureAnchor()
    onLoadOlder()?.let { requestId ->
      pageTransaction = PageTransaction(requestId, capturedAnchor)
      Log.d(
        TraceTag,
        "request accepted requestId=$requestId adapterRows=${adapter.currentList.size} sources=${adapter.currentList.sourceItemIds().size} first=${adapter.currentList.firstContentId()} anchor=${traceId(capturedAnchor?.stableId)} offset=${capturedAnchor?.offsetPx} anchorSource=${traceId(capturedAnchor?.sourceItemId)} generation=$userScrollGeneration gesture=${topEntryLatch.gestureId}",
      )
    }
  }

  private fun retryOlder() {
    if (latestState.phase !is OlderHistoryPhase.Failed) return
    val capturedAnchor = captureAnchor()
    onRetryOlder()?.let { requestId ->
      pageTransaction = PageTransaction(requestId, capturedAnchor)
      Log.d(TraceTag, "retry accepted requestId=$requestId")
    }
  }

  /**
   * Picks the first visible row with an anchor source item and an attached view, trying the
   * preferred id first. The offset is the row's decorated top minus the top padding, so a row
   * scrolled 40 px above the padding records -40.
   */
  private fun captureAnchor(preferredStableId: String? = null): Anchor? {
    val first = layoutManager.findFirstVisibleItemPosition()
    val last = layoutManager.findLastVisibleItemPosition()
    if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return null
    val visiblePositions = (first..last).toList()
    val preferredPosition = preferredStableId?.let { id ->
      visiblePositions.firstOrNull { adapter.currentList.getOrNull(it)?.stableId == id }
    }
    val orderedPositions = buildList {
      addAll(listOfNotNull(preferredPosition))
      addAll(visiblePositions.filterNot { it == preferredPosition })
    }
    for (position in orderedPositions) {
      val row = adapter.currentList.getOrNull(position) ?: continue
      val sourceId = row.anchorSourceItemId() ?: continue
      val view = layoutManager.findViewByPosition(position) ?: continue
      return Anchor(
        stableId = row.stableId,
        sourceItemId = sourceId,
        offsetPx = layoutManager.getDecoratedTop(view) - recyclerView.paddingTop,
        scrollGeneration = userScrollGeneration,
      )
    }
    return null
  }

  /**
   * Passive anchors are taken only while the list rests away from the bottom with no user scroll
   * or page transaction.
   */
  private fun capturePassiveAnchor(): Anchor? {
    if (
      !::recyclerView.isInitialized ||
      followingBottom ||
      userScrollActive ||
      recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE ||
      pageTransaction != null
    ) {
      return null
    }
    return captureAnchor()
  }

  private fun refreshPassiveAnchor() {
    passiveAnchor = capturePassiveAnchor()
  }

  /**
   * Bumping the revision makes any queued restore stale as well as clearing it.
   */
  private fun invalidatePassiveAnchor() {
    passiveRestoreRevision++
    passiveAnchor = null
    pendingPassiveRestore = null
  }

  /**
   * During a page transaction heights are ignored. While the user scrolls the anchor is dropped,
   * because it no longer matches what is shown.
   */
  private fun onPassiveRowHeightChanged() {
    if (!::recyclerView.isInitialized || pageTransaction != null) return
    if (userScrollActive || recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
      invalidatePassiveAnchor()
      return
    }
    if (followingBottom) {
      queueFollowingRepin()
    } else {
      passiveAnchor?.let(::queuePassiveRestore)
    }
  }

  private fun queueFollowingRepin() {
    if (followingRepinPosted) return
    followingRepinPosted = true
    afterNextLayout {
      followingRepinPosted = false
      if (!userScrollActive && followingBottom && pageTransaction == null) {
        repinFollowingBottomAfterInsetChange()
      }
    }
  }

  /**
   * The newest anchor replaces a pending one, and one layout wait serves a burst of calls, reading
   * whichever anchor is pending when it runs.
   */
  private fun queuePassiveRestore(anchor: Anchor) {
    passiveRestoreRevision++
    pendingPassiveRestore = PassiveAnchorTransaction(anchor, passiveRestoreRevision)
    if (passiveRestorePosted) return
    passiveRestorePosted = true
    afterNextLayout {
      passiveRestorePosted = false
      val transaction = pendingPassiveRestore ?: return@afterNextLayout
      pendingPassiveRestore = null
      restorePassiveAnchor(transaction, attemptsRemaining = 2)
    }
  }

  /**
   * Unlike the page restore, it matches only the exact row and source item. If the row is not laid
   * out, it jumps to the row's position with the recorded offset and retries after layout.
   */
  private fun restorePassiveAnchor(
    transaction: PassiveAnchorTransaction,
    attemptsRemaining: Int,
  ) {
    val anchor = transaction.anchor
    if (
      transaction.revision != passiveRestoreRevision ||
      anchor.scrollGeneration != userScrollGeneration ||
      followingBottom ||
      userScrollActive ||
      recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE ||
      pageTransaction != null
    ) {
      return
    }
    val liveIndex = adapter.currentList.indexOfFirst {
      it.stableId == anchor.stableId && it.containsSourceItem(anchor.sourceItemId)
    }.takeIf { it >= 0 }
    val view = liveIndex
      ?.let(layoutManager::findViewByPosition)
    if (view == null) {
      if (attemptsRemaining > 0) {
        liveIndex?.let {
          programmaticScroll = true
          layoutManager.scrollToPositionWithOffset(
            it,
            recyclerView.paddingTop + anchor.offsetPx,
          )
          programmaticScroll = false
        }
        afterNextLayout { restorePassiveAnchor(transaction, attemptsRemaining - 1) }
      }
      return
    }
    val correction = layoutManager.getDecoratedTop(view) - recyclerView.paddingTop -
      anchor.offsetPx
    if (abs(correction) > 1) {
      programmaticScroll = true
      recyclerView.scrollBy(0, correction)
      programmaticScroll = false
    }
    // Re-stamped with the current generation so later height changes can reuse it.
    passiveAnchor = anchor.copy(scrollGeneration = userScrollGeneration)
    updateJumpVisibility()
  }

  /**
   * Example: with a threshold of 48, a first row whose top sits 30 px above the padding is near
   * the top, while one 60 px above is not. Any other first visible position is never near.
   */
  private fun isNearTop(): Boolean {
    val position = layoutManager.findFirstVisibleItemPosition()
    if (position != 0) return false
    val view = layoutManager.findViewByPosition(position) ?: return false
    return layoutManager.getDecoratedTop(view) - recyclerView.paddingTop >= -topThresholdPx
  }

  /**
   * Shown only after attach, with rows, when not following and more content lies below; the
   * callback fires only on a change.
   */
  private fun updateJumpVisibility() {
    val show = ::recyclerView.isInitialized &&
      adapter.itemCount != 0 &&
      !followingBottom &&
      recyclerView.canScrollVertically(1)
    if (show == lastShowJump) return
    lastShowJump = show
    onShowJumpChanged(show)
  }

  // True when the first content row moved or gained older source items in front of its current ones.
  private fun containsPrefixMutation(
    current: List<MessageListRow>,
    next: List<MessageListRow>,
  ): Boolean {
    // Example: if the first content row held sources [c, d] and the next version at the same index
    // holds [a, b, c, d], this returns true. A list with no content rows returns false.
    val firstContent = current.firstOrNull { it.sourceItemIdsForLookup().isNotEmpty() } ?: return false
    val currentIndex = current.indexOf(firstContent)
    val nextIndex = next.indexOfFirst { it.stableId == firstContent.stableId }
    if (nextIndex != currentIndex) return true
    val previousIds = firstContent.sourceItemIdsForLookup()
    val nextIds = next.getOrNull(nextIndex)?.sourceItemIdsForLookup() ?: emptyList()
    return nextIds.size > previousIds.size && nextIds.takeLast(previousIds.size) == previousIds
  }

  /**
   * Rejects blank ids, duplicate ids, and ids whose stableLongId values collide, by throwing
   * IllegalArgumentException.
   */
  private fun validateStableIds(rows: List<MessageListRow>) {
    val ids = rows.map { it.stableId }
    require(ids.none { it.isBlank() }) { "MessageList row ids must not be blank" }
    require(ids.size == ids.toSet().size) { "MessageList row ids must be globally unique" }
    val longIds = ids.map { stableLongId(it) }
    require(longIds.size == longIds.toSet().size) { "MessageList stable-id hash collision" }
  }

  private val scrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      // Only user-driven movement is counted, and each step invalidates anchors captured before
      // it.
      if (!programmaticScroll && userScrollActive && dy != 0) {
        val direction = if (dy > 0) 1 else -1
        if (lastGestureDirection != 0 && direction != lastGestureDirection) {
          gestureDirectionReversals++
        }
        lastGestureDirection = direction
        gestureNetDy += dy
        gestureScrollEvents++
        userScrollGeneration++
      }
      if (
        !programmaticScroll &&
        userScrollActive &&
        dy < 0
      ) {
        followingBottom = false
      }
      // Each user scroll asks the latch whether the top was just entered; dy < 0 marks upward
      // movement.
      if (
        userScrollActive &&
        topEntryLatch.onUserViewport(isNearTop(), enteringTop = dy < 0)
      ) {
        requestOlder()
      }
      updateJumpVisibility()
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      handleScrollStateChanged(newState)
    }
  }

  /**
   * Drops a line identical to the previous gate trace, so repeated updates while waiting log once.
   */
  private fun traceGate(requestId: Long, gate: String, details: String) {
    val value = "gate requestId=$requestId state=$gate $details".trimEnd()
    if (value == lastGateTrace) return
    lastGateTrace = value
    Log.d(TraceTag, value)
  }

  internal fun handleScrollStateChanged(newState: Int) {
    Log.d(
      TraceTag,
      "scroll state=${newState.traceScrollState()} gesture=${topEntryLatch.gestureId} nearTop=${isNearTop()} first=${layoutManager.findFirstVisibleItemPosition()} generation=$userScrollGeneration",
    )
    when (newState) {
      // A drag hands control to the user: following stops, the passive anchor and posted bottom
      // passes are voided, and gesture counters restart.
      RecyclerView.SCROLL_STATE_DRAGGING -> {
        userScrollActive = true
        followingBottom = false
        invalidatePassiveAnchor()
        bottomScrollRevision++
        programmaticScroll = false
        userScrollGeneration++
        gestureNetDy = 0
        gestureScrollEvents = 0
        gestureDirectionReversals = 0
        lastGestureDirection = 0
        onUserDrag()
        if (topEntryLatch.onUserViewport(isNearTop(), enteringTop = true)) {
          requestOlder()
        }
      }
      RecyclerView.SCROLL_STATE_IDLE -> {
        userScrollActive = false
        Log.d(
          TraceTag,
          "gesture settled id=${topEntryLatch.gestureId} netDy=$gestureNetDy events=$gestureScrollEvents reversals=$gestureDirectionReversals first=${layoutManager.findFirstVisibleItemPosition()}",
        )
        // Settling with nothing left below resumes following; anywhere else keeps it off.
        followingBottom = !recyclerView.canScrollVertically(1)
        // Re-run so Ready snapshots that waited for idle are submitted.
        applyLatestRows()
        // Posted so the anchor is captured after any layout that the resubmission triggers.
        recyclerView.post { refreshPassiveAnchor() }
        updateJumpVisibility()
      }
    }
  }

  internal val isFollowingBottom: Boolean
    get() = followingBottom

  internal val currentRows: List<MessageListRow>
    get() = latestRows

  internal val hasPendingOrdinaryUpdate: Boolean
    get() = pendingOrdinaryRows != null

  internal val isUserScrollActive: Boolean
    get() = userScrollActive

  private fun backgroundTapListener(
    recyclerView: RecyclerView,
  ): RecyclerView.SimpleOnItemTouchListener {
    val detector = GestureDetector(
      recyclerView.context,
      object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector follow the gesture through to a tap.
        override fun onDown(event: MotionEvent): Boolean = true

        override fun onSingleTapUp(event: MotionEvent): Boolean {
          onUserDrag()
          return false
        }
      },
    )
    // Only observes touches and never intercepts them, so rows still receive every event. A
    // background tap reports onUserDrag like a drag does.
    return object : RecyclerView.SimpleOnItemTouchListener() {
      override fun onInterceptTouchEvent(
        rv: RecyclerView,
        event: MotionEvent,
      ): Boolean {
        when (event.actionMasked) {
          MotionEvent.ACTION_DOWN -> {
            val id = topEntryLatch.onGestureStarted()
            val nearTop = isNearTop()
            Log.d(
              TraceTag,
              "gesture down id=$id nearTop=$nearTop first=${layoutManager.findFirstVisibleItemPosition()}",
            )
          }
          MotionEvent.ACTION_UP -> Log.d(
            TraceTag,
            "gesture up id=${topEntryLatch.gestureId}",
          )
          MotionEvent.ACTION_CANCEL -> Log.d(
            TraceTag,
            "gesture cancel id=${topEntryLatch.gestureId}",
          )
        }
        detector.onTouchEvent(event)
        return false
      }
    }
  }

  /**
   * offsetPx is relative to the top padding, and scrollGeneration is compared with
   * userScrollGeneration to detect later user movement.
   */
  internal data class Anchor(
    val stableId: String,
    val sourceItemId: String,
    val offsetPx: Int,
    val scrollGeneration: Long,
  )

  /**
   * anchor is null when nothing anchorable was visible at capture; such a transaction finishes
   * without restoring.
   */
  internal data class PageTransaction(
    val requestId: Long,
    val anchor: Anchor?,
  )

  /**
   * revision is compared with passiveRestoreRevision so a superseded restore stops.
   */
  private data class PassiveAnchorTransaction(
    val anchor: Anchor,
    val revision: Long,
  )

  /**
   * Stored so work-group toggles can reproject the same timeline.
   */
  private data class ProjectionInput(
    val items: List<ChatItem>,
    val showTyping: Boolean,
    val showProcessing: Boolean,
    val activeTurnClock: ActiveTurnClock?,
    val olderHistoryError: String?,
    val fileSessionId: String?,
    val turnOutput: RcpTurnOutput?,
    val fileHistoryActionPending: Boolean,
  )
}

/**
 * Log tag shared by all paging and anchor traces.
 */
private const val TraceTag = "DimRemotePaging"
/**
 * Minimum spacing between ordinary commits unless a change is immediate.
 */
private const val OrdinaryCommitMinimumIntervalMs = 100L
