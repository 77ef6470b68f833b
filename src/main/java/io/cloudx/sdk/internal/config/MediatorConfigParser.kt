/*
 * Top-level mediator definitions are parsed first, and that list is passed into parseLoadPlan for
 * each ad unit, so a plan can only name defined mediators. A null definitions result makes every
 * plan fail. Each helper throws through invalidMediatorConfig on the first bad field, with a
 * dotted path such as loadPlan.groups[1].mediators[0] in the message. A missing or JSON-null
 * mediators section yields an empty list, while a missing loadPlan yields null.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.toBundle
import org.json.JSONArray
import org.json.JSONObject

/*
 * Parses the SDK config `mediators` (definitions) and `loadPlan` (placements
 * referencing those definitions) sections; converts JSON → typed models and
 * validates referential integrity. Structural problems are raised internally as
 * [InvalidMediatorConfigException]; the public parsers log them and return null.
 */
private const val COMPONENT = "MediatorConfigParser"

private const val FIELD_MEDIATORS = "mediators"
private const val FIELD_LOAD_PLAN = "loadPlan"
private const val FIELD_MEDIATOR_NAME = "mediatorName"
private const val FIELD_MEDIATOR_DISPLAY_NAME = "mediatorDisplayName"
private const val FIELD_INIT_DATA = "initData"
private const val FIELD_AD_UNIT_DATA = "adUnitData"
private const val FIELD_MEDIATOR_ATTEMPT_TELEMETRY_PAYLOAD = "mediatorAttemptTelemetryPayload"
private const val FIELD_HARD_INIT_TIMEOUT_MS = "hardInitTimeoutMs"
private const val FIELD_TIMEOUT_MS = "timeoutMs"
private const val FIELD_GROUPS = "groups"
private const val FIELD_POST_BID = "postBid"
private const val APPLOVIN_MEDIATOR_NAME = "applovin"

/**
 * A name must start with a lowercase letter, followed only by lowercase letters or digits;
 * 'admob2' passes, while 'AdMob', '2ads' or 'ad-mob' fail.
 */
private val MEDIATOR_NAME_PATTERN = Regex("^[a-z][a-z0-9]*$")

internal fun JSONObject.parseMediators(): List<Config.Mediator>? {
    // An absent or explicit-null section is valid and gives an empty list, which differs from the
    // null returned on error.
    if (!has(FIELD_MEDIATORS) || isNull(FIELD_MEDIATORS)) return emptyList()
    return try {
        val rawMediators = requireArray(this, FIELD_MEDIATORS)
        val mediators = mutableListOf<Config.Mediator>()
        for (i in 0 until rawMediators.length()) {
            val entry = requireObject(rawMediators, i, FIELD_MEDIATORS)
            val mediatorName = requireMediatorName(entry, "$FIELD_MEDIATORS[$i]")
            // A repeated name rejects the whole section rather than keeping either copy.
            if (mediators.any { it.mediatorName == mediatorName }) {
                invalidMediatorConfig("duplicate mediator '$mediatorName'")
            }
            mediators += Config.Mediator(
                mediatorName = mediatorName,
                initData = optionalObject(entry, FIELD_INIT_DATA).toBundle(),
                hardInitTimeoutMs = optionalPositiveLong(entry, FIELD_HARD_INIT_TIMEOUT_MS, "$FIELD_MEDIATORS[$i]")
            )
        }
        if (mediators.isNotEmpty()) {
            CXLogger.d(COMPONENT, "Parsed mediators: ${mediators.joinToString { it.mediatorName }}")
        }
        mediators
    } catch (e: Exception) {
        CXLogger.e(COMPONENT, "Ignoring mediator configuration: ${e.message ?: e::class.java.simpleName}")
        null
    }
}

internal fun JSONObject.parseLoadPlan(
    adUnitId: String,
    parsedMediators: List<Config.Mediator>?
): Config.LoadPlan? {
    // An absent or JSON-null plan is not an error and is not logged.
    if (!has(FIELD_LOAD_PLAN) || isNull(FIELD_LOAD_PLAN)) return null
    return try {
        // A null list means parseMediators failed, so the plan is rejected outright. An empty list
        // gets past this check, but every mediator reference below then fails as undefined.
        val mediators = parsedMediators ?: invalidMediatorConfig("top-level mediator configuration is invalid")
        val rawLoadPlan = requireObject(this, FIELD_LOAD_PLAN)
        val rawGroups = requireArray(rawLoadPlan, FIELD_GROUPS, "$FIELD_LOAD_PLAN.$FIELD_GROUPS")
        if (rawGroups.length() == 0) {
            invalidMediatorConfig("$FIELD_LOAD_PLAN.$FIELD_GROUPS is empty")
        }
        // Groups and attempts keep their JSON order; map stops at the first throw, so a partial
        // plan is never returned.
        val groups = (0 until rawGroups.length()).map { groupIndex ->
            val groupPath = "$FIELD_LOAD_PLAN.$FIELD_GROUPS[$groupIndex]"
            val rawGroup = requireObject(rawGroups, groupIndex, "$FIELD_LOAD_PLAN.$FIELD_GROUPS")
            val rawAttempts = requireArray(rawGroup, FIELD_MEDIATORS, "$groupPath.$FIELD_MEDIATORS")
            if (rawAttempts.length() == 0) {
                invalidMediatorConfig("$groupPath.$FIELD_MEDIATORS is empty")
            }
            val attempts = (0 until rawAttempts.length()).map { attemptIndex ->
                val path = "$groupPath.$FIELD_MEDIATORS[$attemptIndex]"
                val rawAttempt = requireObject(rawAttempts, attemptIndex, "$groupPath.$FIELD_MEDIATORS")
                val attempt = parseMediatorEntry(rawAttempt, path, mediators)
                Config.LoadGroupMediator(
                    mediatorName = attempt.mediatorName,
                    mediatorDisplayName = attempt.mediatorDisplayName,
                    mediatorExtras = attempt.mediatorExtras,
                    timeoutMs = attempt.timeoutMs,
                    telemetryPayload = attempt.telemetryPayload
                )
            }
            Config.LoadGroup(attempts)
        }
        val postBid = if (rawLoadPlan.has(FIELD_POST_BID) && !rawLoadPlan.isNull(FIELD_POST_BID)) {
            val path = "$FIELD_LOAD_PLAN.$FIELD_POST_BID"
            val rawPostBid = requireObject(rawLoadPlan, FIELD_POST_BID)
            val postBidMediator = parseMediatorEntry(rawPostBid, path, mediators)
            // Post-bid passes only when it names 'applovin', and that name must also be defined,
            // because parseMediatorEntry checks the definition first.
            if (postBidMediator.mediatorName != APPLOVIN_MEDIATOR_NAME) {
                invalidMediatorConfig("$FIELD_LOAD_PLAN.$FIELD_POST_BID must reference '$APPLOVIN_MEDIATOR_NAME'")
            }
            Config.PostBid(
                mediatorName = postBidMediator.mediatorName,
                mediatorDisplayName = postBidMediator.mediatorDisplayName,
                mediatorExtras = postBidMediator.mediatorExtras,
                timeoutMs = postBidMediator.timeoutMs,
                telemetryPayload = postBidMediator.telemetryPayload
            )
        } else null
        val plan = Config.LoadPlan(
            groups = groups,
            postBid = postBid
        )
        // For example, groups holding 2 and 3 attempts log groups=2, attempts=5.
        val attemptCount = plan.groups.sumOf { it.mediators.size }
        CXLogger.d(
            COMPONENT,
            "Parsed load plan for ad unit '$adUnitId': groups=${plan.groups.size}, attempts=$attemptCount, postBid=${plan.postBid?.mediatorName ?: "none"}"
        )
        plan
    } catch (e: Exception) {
        CXLogger.e(COMPONENT, "Ignoring loadPlan for ad unit '$adUnitId': ${e.message ?: e::class.java.simpleName}")
        null
    }
}

/**
 * Common result for load-group attempts and the post-bid entry, copied field by field into
 * LoadGroupMediator or PostBid.
 */
private data class ParsedMediatorEntry(
    val mediatorName: String,
    val mediatorDisplayName: String,
    val mediatorExtras: Bundle,
    val timeoutMs: Long?,
    val telemetryPayload: String
)

@Throws(InvalidMediatorConfigException::class)
private fun invalidMediatorConfig(message: String): Nothing {
    throw InvalidMediatorConfigException(message)
}

@Throws(InvalidMediatorConfigException::class)
private fun parseMediatorEntry(
    json: JSONObject,
    path: String,
    mediators: List<Config.Mediator>
): ParsedMediatorEntry {
    // The reference is checked before the display name and other fields, so an undefined mediator
    // is reported even when later fields are also bad.
    val mediatorName = requireMediatorName(json, path)
    if (mediators.none { it.mediatorName == mediatorName }) {
        invalidMediatorConfig("$path references undefined mediator '$mediatorName'")
    }
    return ParsedMediatorEntry(
        mediatorName = mediatorName,
        mediatorDisplayName = requireMediatorDisplayName(json, path),
        mediatorExtras = optionalObject(json, FIELD_AD_UNIT_DATA).toBundle(),
        timeoutMs = optionalPositiveLong(json, FIELD_TIMEOUT_MS, path),
        telemetryPayload = optionalString(json, FIELD_MEDIATOR_ATTEMPT_TELEMETRY_PAYLOAD)
    )
}

@Throws(InvalidMediatorConfigException::class)
private fun requireArray(json: JSONObject, field: String, path: String = field): JSONArray {
    // opt gives null for a missing key, and the safe cast fails on a wrong type, so a missing
    // field and a mistyped one produce the same message.
    return json.opt(field) as? JSONArray
        ?: invalidMediatorConfig("$path must be an array")
}

@Throws(InvalidMediatorConfigException::class)
private fun requireObject(json: JSONArray, index: Int, path: String): JSONObject {
    return json.opt(index) as? JSONObject
        ?: invalidMediatorConfig("$path[$index] must be an object")
}

@Throws(InvalidMediatorConfigException::class)
private fun requireObject(json: JSONObject, field: String): JSONObject {
    // No path parameter, so the message names only the field, for example "loadPlan must be an
    // object".
    return json.opt(field) as? JSONObject
        ?: invalidMediatorConfig("$field must be an object")
}

@Throws(InvalidMediatorConfigException::class)
private fun requireMediatorName(json: JSONObject, path: String): String {
    val mediatorName = json.opt(FIELD_MEDIATOR_NAME) as? String
        ?: invalidMediatorConfig("$path.$FIELD_MEDIATOR_NAME must be a string")
    if (!MEDIATOR_NAME_PATTERN.matches(mediatorName)) {
        invalidMediatorConfig("$path.$FIELD_MEDIATOR_NAME must be a lowercase package-safe identifier")
    }
    return mediatorName
}

@Throws(InvalidMediatorConfigException::class)
private fun requireMediatorDisplayName(json: JSONObject, path: String): String {
    // An empty string passes; only a missing or non-string value fails.
    return json.opt(FIELD_MEDIATOR_DISPLAY_NAME) as? String
        ?: invalidMediatorConfig("$path.$FIELD_MEDIATOR_DISPLAY_NAME must be a string")
}

@Throws(InvalidMediatorConfigException::class)
private fun optionalObject(json: JSONObject, field: String): JSONObject {
    // An absent or null field gives a fresh empty object, so toBundle always receives an object; a
    // string or array here is an error.
    if (!json.has(field) || json.isNull(field)) return JSONObject()
    return json.opt(field) as? JSONObject
        ?: invalidMediatorConfig("$field must be an object or null")
}

private fun optionalString(json: JSONObject, field: String): String {
    if (!json.has(field) || json.isNull(field)) return ""
    // Unlike the other optional helpers, a value of the wrong type silently becomes an empty
    // string instead of raising an error.
    return json.opt(field) as? String ?: ""
}

@Throws(InvalidMediatorConfigException::class)
private fun optionalPositiveLong(json: JSONObject, field: String, path: String): Long? {
    if (!json.has(field) || json.isNull(field)) return null
    // Only Int and Long pass, so a value with a fraction such as 500.5, or a quoted "500", is
    // rejected, since org.json keeps those as Double or String.
    val value = when (val raw = json.opt(field)) {
        is Int -> raw.toLong()
        is Long -> raw
        else -> invalidMediatorConfig("$path.$field must be an integer or null")
    }
    // Zero and negatives fail, so 0 cannot stand for "no timeout"; the value is left unset only by
    // omitting the field or giving null.
    if (value <= 0L) invalidMediatorConfig("$path.$field must be positive")
    return value
}
