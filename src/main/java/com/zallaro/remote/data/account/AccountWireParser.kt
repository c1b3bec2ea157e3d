/*
 * Turns the JSON data objects of the account endpoints into the usage, referral, reset-batch and
 * reset-apply models, checking each reply's shape as it goes. Plain shape errors come from the
 * JsonObject helpers in RemoteAccountApi.kt, which throw IllegalArgumentException. Rules that span
 * several fields go through contract, which throws an AccountApiError of category CONTRACT.
 * Credits, windows and resets are read by shared private helpers, so usage and applyResult accept
 * the same bucket and window forms. Nothing is kept between calls.
 */
package com.zallaro.remote.data.account

import java.net.URLEncoder
import java.util.Currency
import kotlin.text.Charsets
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

internal object AccountWireParser {
    fun usage(value: JsonElement): AccountUsage {
        val data = value.obj("usage.data")
        // The usage subscription sits two levels deep: data.subscription holds its own
        // subscription, product, price and term objects, and any of them may be absent, leaving
        // the matching plan fields null.
        val apiSubscription = data.optionalObject("subscription")
        val subscription = apiSubscription?.optionalObject("subscription")
        val product = apiSubscription?.optionalObject("product")
        val price = parsePrice(apiSubscription?.optionalObject("price"))
        val currentTerm = apiSubscription?.optionalObject("current_term")
        val lastTerm = apiSubscription?.optionalObject("last_term")

        // Status prefers the inner subscription's status over the product's. The plan is kept only
        // when at least one of name, status, price amount, current term end or last term end is
        // present, so an empty subscription object yields plan = null rather than an all-null
        // plan.
        val plan = AccountPlan(
            name = product?.string("name"),
            status = subscription?.string("status") ?: product?.string("status"),
            cancelAtPeriodEnd = subscription?.boolean("cancel_at_period_end"),
            priceAmount = price?.first,
            priceCurrency = price?.second,
            priceInterval = price?.third,
            currentTermStart = currentTerm?.string("start_at"),
            currentTermEnd = currentTerm?.string("end_at"),
            lastTermStatus = lastTerm?.string("status"),
            lastTermStart = lastTerm?.string("start_at"),
            lastTermEnd = lastTerm?.string("end_at"),
        ).takeIf {
            it.name != null || it.status != null || it.priceAmount != null || it.currentTermEnd != null || it.lastTermEnd != null
        }

        val credits = data.optionalObject("credits")
        // Bucket fields win over the credits object's own totals field by field; e.g. a bucket
        // with only used_units 4 and credits with total_units 10 gives total 10 and used 4.
        val accountCredits = parseCredits(credits?.optionalObject("subscription_bucket"), credits)
        // Unlike plan and credits, resets is required; a missing resets key throws a contract
        // error.
        val resets = parseResets(data["resets"])
        // A subscription id of 0 or below, or one that is not an integer, is reported as null.
        val subscriptionId = subscription?.integer("id")?.takeIf { it > 0 }
        return AccountUsage(plan = plan, credits = accountCredits, resets = resets, subscriptionId = subscriptionId)
    }

    fun referral(value: JsonElement, issuer: String): AccountReferral {
        val data = value.obj("referral.data")
        val eligible = data.requiredBoolean("eligible", "referral")
        // A blank or whitespace-only aff_code reads as null here, so it fails the check below when
        // eligible is true.
        val code = data.string("aff_code")
        // Eligible must be true exactly when a non-blank aff_code is present, so inviteUrl
        // exists only for eligible accounts.
        if (eligible != (code != null)) contract("referral eligible and aff_code disagree")
        val enabled = data.requiredBoolean("enabled", "referral")
        // Counts must be non-negative integers; a negative or fractional value throws
        // IllegalArgumentException, which RemoteAccountApi.parse turns into a contract error.
        val invitedCount = data.requiredCount("invited_count", "referral")
        val paidCount = data.requiredCount("paid_count", "referral")
        val rebateBp = data.requiredCount("inviter_rebate_bp", "referral")
        val inviteeRebateBp = data.requiredCount("invitee_rebate_bp", "referral")
        return AccountReferral(
            enabled = enabled,
            eligible = eligible,
            affCode = code,
            invitedCount = invitedCount,
            paidCount = paidCount,
            inviterRebateBp = rebateBp,
            inviteeRebateBp = inviteeRebateBp,
            inviteUrl = code?.let { "$issuer/register?aff=${URLEncoder.encode(it, Charsets.UTF_8.name())}" },
        )
    }

    fun resetBatches(value: JsonElement): UsageResetBatches {
        val data = value.obj("reset batches.data")
        val window = parseBatchList(data["window"], "window")
        val monthly = parseBatchList(data["monthly_full"], "monthly_full")
        // Both batch kinds are required. Every monthly_full batch must be subscription-scoped,
        // while window batches may use either scope.
        if (monthly.any { it.scopeType != "subscription" }) contract("monthly_full must be subscription-scoped")
        return UsageResetBatches(window = window, monthlyFull = monthly)
    }

    fun applyResult(value: JsonElement): UsageResetApplyResult {
        val data = value.obj("reset apply.data")
        // The bucket must be present and an object; a JSON null fails the obj check.
        val bucket = (data["bucket"] ?: contract("missing reset apply bucket")).obj("reset apply bucket")
        // Each state is labelled by its index, e.g. "reset apply window_states[2]", so a shape
        // error names the failing entry.
        val states = (data["window_states"] ?: contract("missing reset apply window_states")).array("reset apply window_states")
            .mapIndexed { index, state -> state.parseWindow("reset apply window_states[$index]") }
        // Windows come from the top-level window_states list, so any window fields inside the
        // bucket are ignored. parseCredits returns null only when the bucket has no unit or expiry
        // field and the list is empty, and that case is a contract failure.
        val credits = parseCredits(bucket, null, preferredWindows = states) ?: contract("missing reset apply credits")
        return UsageResetApplyResult(
            credits = credits,
            resets = parseResets(data["resets"]),
            replayed = data.requiredBoolean("replayed", "reset apply"),
            appliedAt = data.string("applied_at") ?: contract("missing applied_at"),
        )
    }

    /**
     * A non-null preferredWindows, even an empty one, skips the bucket's own windows. expires_at
     * is read only from the bucket, never from the totals. Null means no figure, expiry or window
     * was found, which differs from zero credits.
     */
    private fun parseCredits(bucket: JsonObject?, totals: JsonObject?, preferredWindows: List<AccountWindow>? = null): AccountCredits? {
        val windows = preferredWindows ?: parseBucketWindows(bucket)
        val total = bucket?.number("total_units") ?: totals?.number("total_units")
        val used = bucket?.number("used_units") ?: totals?.number("used_units")
        val remaining = bucket?.number("remaining_units") ?: totals?.number("remaining_units")
        val expires = bucket?.string("expires_at")
        return if (total != null || used != null || remaining != null || expires != null || windows.isNotEmpty())
            AccountCredits(total, used, remaining, expires, windows) else null
    }

    /**
     * An all-absent price means no price, and a partly filled one is rejected. For example, amount
     * 9.99 with currency USD and billing_interval month gives Triple(9.99, "USD", "month"), while
     * amount 9.99 alone throws.
     */
    private fun parsePrice(price: JsonObject?): Triple<Double, String, String>? {
        if (price == null) return null
        val amount = price.number("amount")
        val currency = price.string("currency")
        val interval = price.string("billing_interval")
        if (amount == null && currency == null && interval == null) return null
        if (amount == null || currency == null || interval == null) contract("incomplete subscription price")
        // Currency.getInstance throws for a code that is not an ISO 4217 currency. Its result is
        // discarded, because only the check matters.
        runCatching { Currency.getInstance(currency) }.getOrElse { contract("unknown subscription currency") }
        if (interval !in setOf("month", "year", "week", "day")) contract("unknown billing interval")
        return Triple(amount, currency, interval)
    }

    private fun parseBucketWindows(bucket: JsonObject?): List<AccountWindow> {
        if (bucket == null) return emptyList()
        // When window_states is present it takes precedence; a JSON null there fails the array
        // check rather than falling back to the legacy fields.
        bucket["window_states"]?.let { states ->
            return states.array("credits.window_states").mapIndexed { index, state ->
                state.parseWindow("credits.window_states[$index]")
            }
        }
        // Legacy form: a single window spread as flat fields on the bucket itself.
        val names = listOf("window_duration_hours", "window_token_cap", "window_token_used", "window_started_at", "window_expires_at")
        val present = names.count { bucket.containsKey(it) }
        if (present == 0) return emptyList()
        if (present != names.size) contract("partial legacy credit window")
        // A legacy window is kept only if it carries data: a non-null, nonzero number among the
        // first three fields or a non-null timestamp. Values 0, 0, 0, null, null give an empty
        // list. A non-numeric value counts as data here and then fails in parseWindow.
        val hasNumber = names.take(3).any { bucket[it] !is JsonNull && bucket.number(it) != 0.0 }
        if (hasNumber || names.takeLast(2).any { bucket[it] !is JsonNull }) {
            return listOf(bucket.parseWindow("credits legacy window"))
        }
        return emptyList()
    }

    /**
     * The three numbers are required. Both timestamp keys must exist but may be JSON null, and a
     * blank string in either is rejected rather than read as null.
     */
    private fun JsonElement.parseWindow(label: String): AccountWindow {
        val window = obj(label)
        val duration = window.requiredNumber("window_duration_hours", label)
        val cap = window.requiredNumber("window_token_cap", label)
        val used = window.requiredNumber("window_token_used", label)
        val started = window.nullableString("window_started_at", label)
        val expires = window.nullableString("window_expires_at", label)
        return AccountWindow(duration, cap, used, started, expires)
    }

    private fun parseResets(value: JsonElement?): AccountResets {
        if (value == null) contract("missing resets")
        val resets = value.obj("resets")
        return AccountResets(
            window = parseResetKind(resets["window"], "resets.window"),
            monthlyFull = parseResetKind(resets["monthly_full"], "resets.monthly_full"),
        )
    }

    /**
     * Both reset kinds are required with a non-negative available_count; only nearest_expires_at
     * may be missing or blank.
     */
    private fun parseResetKind(value: JsonElement?, label: String): AccountResetKind {
        if (value == null) contract("missing $label")
        val kind = value.obj(label)
        return AccountResetKind(
            availableCount = kind.requiredCount("available_count", label),
            nearestExpiresAt = kind.string("nearest_expires_at"),
        )
    }

    private fun parseBatchList(value: JsonElement?, label: String): List<UsageResetBatch> {
        if (value == null) contract("missing $label")
        val kind = value.obj(label)
        return (kind["batches"] ?: contract("missing $label.batches")).array("$label.batches").mapIndexed { index, item ->
            val batch = item.obj("$label.batches[$index]")
            // A missing scope_type is null and fails this check too, as does any value other than
            // the two names.
            val scopeType = batch.string("scope_type").also { scope ->
                if (scope != "account" && scope != "subscription") contract("unknown reset scope")
            }
            val subscriptionId = batch.integer("subscription_id")
            if (scopeType == "subscription" && (subscriptionId == null || subscriptionId <= 0)) {
                contract("subscription scope missing id")
            }
            // A subscription_id that is JSON null or not an integer reads as null, so an account
            // batch with "subscription_id": null passes.
            if (scopeType == "account" && subscriptionId != null) contract("account scope carries id")
            val sourceType = batch.string("source_type").also { source ->
                if (source == null || source !in setOf("admin_compensation", "campaign", "incident_compensation")) {
                    contract("unknown reset source")
                }
            }
            // The requireNotNull calls cannot fail, since the checks above already reject a null
            // scope or source; they only narrow the type.
            UsageResetBatch(
                grantId = batch.requiredCount("grant_id", label),
                remaining = batch.requiredCount("remaining", label),
                expiresAt = batch.string("expires_at") ?: contract("missing expires_at"),
                scopeType = requireNotNull(scopeType),
                subscriptionId = subscriptionId,
                sourceType = requireNotNull(sourceType),
            )
        }
    }

    /**
     * The error carries no HTTP status, so authorized never treats it as a 401 to retry.
     */
    private fun contract(message: String): Nothing =
        throw AccountApiError(null, message, AccountEndpoint.USAGE, AccountErrorCategory.CONTRACT, message)
}
