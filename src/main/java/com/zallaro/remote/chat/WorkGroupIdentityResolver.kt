package com.zallaro.remote.chat

// Assigns group ids to work runs and keeps them across timeline snapshots by
// remembering which source ids each group covered in earlier calls.
class WorkGroupIdentityResolver {
    private val sourcesByGroup = linkedMapOf<String, LinkedHashSet<String>>()
    private var nextGroupOrdinal: Long = 1L

    fun resolve(runs: List<List<ChatItem>>): List<ResolvedWorkRun> {
        // Later steps work on this copy, so the stored groups change only after every run
        // resolves. If a require fails midway they stay as they were, though the ordinal counter
        // may already have moved.
        val previous = sourcesByGroup.mapValuesTo(LinkedHashMap()) { LinkedHashSet(it.value) }
        val idRuns = runs.map { run ->
            require(run.isNotEmpty()) { "Work run must not be empty" }
            run.map { it.id }
        }
        val allSourceIds = idRuns.flatten()
        require(allSourceIds.all { it.isNotBlank() }) {
            "Work source identity must not be blank"
        }
        // The same source id in two runs would let both runs claim one group.
        require(allSourceIds.size == allSourceIds.toSet().size) {
            "Work source ids must be unique in one timeline snapshot"
        }
        val sourceSets = idRuns.map { ids -> LinkedHashSet(ids) }
        val overlaps = sourceSets.map { run ->
            previous.entries
                .filter { entry -> entry.value.any(run::contains) }
                .map { it.key }
        }
        // When several runs touch the same old group, the last of them keeps it;
        // the others fall back to another group they touch or a fresh
        // route-scoped identity.
        val originRunBySource = overlaps
            .flatMapIndexed { index, groups -> groups.map { group -> group to index } }
            .associate { (group, index) -> group to index }

        val resolved = ArrayList<ResolvedWorkRun>(runs.size)
        val assignedGroups = linkedSetOf<String>()
        runs.forEachIndexed { index, run ->
            val sources = sourceSets[index]
            // These are the old groups whose last overlapping run is this one. The first becomes
            // this run's id.
            val ownedGroups = overlaps[index].filter { originRunBySource[it] == index }
            val groupId = ownedGroups.firstOrNull()
                ?: allocateGroupId(run.first().id, previous.keys)
            require(assignedGroups.add(groupId)) {
                "Multiple work runs resolved to the same group: $groupId"
            }
            // Extra owned groups are merged into this run. They are dropped from memory and
            // returned on the result.
            val absorbedGroups = ownedGroups.drop(1)
            assignedGroups += absorbedGroups
            absorbedGroups.forEach(previous::remove)
            // The sources are replaced, not merged, so sources missing from this snapshot stop
            // linking to the group.
            previous[groupId] = LinkedHashSet(sources)
            resolved += ResolvedWorkRun(groupId, run, absorbedGroups)
        }
        sourcesByGroup.clear()
        sourcesByGroup.putAll(previous)
        return resolved
    }

    private fun allocateGroupId(
        firstSourceId: String,
        existingIds: Set<String>
    ): String {
        while (true) {
            // For example "route-3:a1". The counter never resets, so this instance never makes the
            // same fresh id twice.
            val candidate = "route-${nextGroupOrdinal++}:$firstSourceId"
            if (candidate !in existingIds) return candidate
        }
    }
}
