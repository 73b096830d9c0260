/*
 * Turns a CRDTState into compact JSON, a JSON string or UTF-8 bytes. toSimple walks the state
 * recursively. A value becomes an array that starts with an encoded command string when commands
 * exist, followed by either the tuple's entries or a group's mode tag, cutoff and keyed
 * sub-states, each simplified the same way. toJson then runs clean over the whole tree, collapsing
 * empty arrays to null and one-element arrays to their element, and dropping null-valued object
 * entries. The fold helper gives the group translators one branch per group kind.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Suppress("TooManyFunctions")
object Serialize {

    @JvmStatic
    fun toString(state: CRDTState): String {
        // Uses the default Json configuration, so the output has no pretty-printing.
        return Json.encodeToString(toJson(state))
    }

    @JvmStatic
    fun toJson(state: CRDTState): JsonElement {
        return clean(toSimple(state))
    }

    @JvmStatic
    fun toBytes(state: CRDTState): ByteArray {
        // encodeToByteArray produces UTF-8.
        return toString(state).encodeToByteArray()
    }

    /**
     * Recurses through array items and object values, so nested sub-states are cleaned too. For
     * example, ["p", 5] stays as it is, [5] becomes 5 and [] becomes null.
     */
    private fun clean(element: JsonElement): JsonElement {
        return when (element) {
            is JsonArray -> {
                when (element.size) {
                    0 -> JsonNull
                    // The unwrapped element is cleaned again, so [[7]] reduces all the way to 7.
                    1 -> clean(element[0])
                    else -> JsonArray(element.map(this::clean))
                }
            }

            is JsonObject -> {
                // Entries whose value is already JsonNull are removed before the remaining values
                // are cleaned.
                JsonObject(element.filterValues { v -> v !is JsonNull }.mapValues { (_, v) -> clean(v) })
            }

            else -> element
        }
    }

    @Suppress("ReturnCount")
    internal fun toSimple(state: CRDTState): JsonElement {
        // Null maps to JSON null, Error to its message string, and Value to the payload array.
        return when (val s = state.state) {
            is ExtendedAlgebra.Null -> JsonNull

            is ExtendedAlgebra.Error -> {
                JsonPrimitive(s.error)
            }

            is ExtendedAlgebra.Value -> {
                serializePayload(s.v)
            }
        }
    }

    private fun serializePayload(state: StateNode): JsonElement {
        val allStates = translatePayload(state.payload)
        val string = state.commands?.let { printPrimitiveCommands(it) }

        // With commands that print as "p" and a tuple of 5 and 6, this yields ["p", 5, 6]. Without
        // commands, only the payload elements remain.
        return JsonArray(string?.let { listOf(JsonPrimitive(string)) + allStates } ?: allStates)
    }

    /*
    * Converts the commands to one compact string: each command is an optional bound ('b' followed by the number),
    * the operation letter and, when not 1, its count.
    */
    private fun printPrimitiveCommands(commands: PrimitiveCommands): String {
        return commands.commands.joinToString("", transform = this::printOne)
    }

    private fun <T, K : Comparable<K>> CRDTGroup<K>.fold(
        onUnbounded: (CRDTGroup.Unbounded<K>) -> T,
        onWindowed: (CRDTGroup.Windowed<K>) -> T,
        onUniqueLimit: (CRDTGroup.UniqueLimit<K>) -> T,
        onCountLimit: (CRDTGroup.CountLimit<K>) -> T
    ): T {
        // The when must cover every CRDTGroup kind, so adding a kind needs a new branch here and a
        // lambda in every fold call below.
        return when (this) {
            is CRDTGroup.Unbounded -> onUnbounded(this)
            is CRDTGroup.Windowed -> onWindowed(this)
            is CRDTGroup.UniqueLimit -> onUniqueLimit(this)
            is CRDTGroup.CountLimit -> onCountLimit(this)
        }
    }

    private fun translatePayload(payload: StatePayload): List<JsonElement> {
        return when (payload) {
            is StatePayload.Tuple -> {
                payload.value
                    .map { element ->
                        when (element) {
                            is ExtendedAlgebra.Null -> JsonNull

                            is ExtendedAlgebra.Value -> {
                                serializeNum(element.v)
                            }

                            is ExtendedAlgebra.Error -> {
                                JsonPrimitive(element.error)
                            }
                        }
                    }
            }

            is StatePayload.NumberGroup -> translateNumberGroup(payload.value)

            is StatePayload.StringGroup -> translateStringGroup(payload.value)
        }
    }

    /**
     * The count is appended only when it is not 1: UniqueLimit with n=3 gives "u3" and n=1 gives
     * "u". Unbounded gives null, so listOfNotNull later leaves out the tag.
     */
    private fun <K : Comparable<K>> groupCommand(group: CRDTGroup<K>): JsonElement? =
        group.fold(
            onUnbounded = { null },

            onWindowed = { JsonPrimitive("w") },

            onUniqueLimit = { u ->
                JsonPrimitive((if (u.n == 1) "u" else "u${u.n}"))
            },

            onCountLimit = { c ->
                JsonPrimitive(if (c.n == 1) "x" else "x${c.n}")
            }
        )

    private fun translateStringGroup(group: CRDTGroup<String>): List<JsonElement> {
        val groupCmd = groupCommand(group)
        // A missing key or limit becomes an empty string, so a bounded string group always has a
        // cutoff slot. Unbounded has none.
        val cutoff = group.fold(
            onUnbounded = { null },

            onWindowed = { w -> JsonPrimitive(w.key ?: "") },

            onUniqueLimit = { u ->
                JsonPrimitive(u.limit ?: "")
            },

            onCountLimit = { c ->
                JsonPrimitive(c.limit ?: "")
            }
        )
        // String keys are used as they are, and each sub-state goes through toSimple, so it is
        // only cleaned later, when toJson cleans the whole tree.
        val groupObj = group.fold(
            onUnbounded = { u -> JsonObject(u.value.mapValues { toSimple(it.value) }) },

            onWindowed = { w -> JsonObject(w.group.mapValues { toSimple(it.value) }) },

            onUniqueLimit = { u ->
                JsonObject(u.group.mapValues { toSimple(it.value) })
            },

            onCountLimit = { c ->
                JsonObject(c.group.mapValues { toSimple(it.value) })
            }
        )
        // Unbounded yields just [object]; the other kinds yield [tag, cutoff, object].
        return listOfNotNull(groupCmd, cutoff, groupObj)
    }

    private fun translateNumberGroup(group: CRDTGroup<Num>): List<JsonElement> {
        val groupCmd = groupCommand(group)
        // A missing number makes JsonPrimitive return JsonNull rather than Kotlin null, so
        // listOfNotNull keeps the slot, unlike the empty string used for string groups.
        val cutoff = group.fold(
            onUnbounded = { null },

            onWindowed = { w -> JsonPrimitive(w.key?.number) },

            onUniqueLimit = { u ->
                JsonPrimitive(u.limit?.number)
            },

            onCountLimit = { c ->
                JsonPrimitive(c.limit?.number)
            }
        )
        // JSON object keys must be strings, so each Num key is stringified. Two keys with the same
        // text collapse into one entry, and toMap keeps the later pair.
        val groupObj = group.fold(
            onUnbounded = { u ->
                JsonObject(
                    u.value
                        .map { (k, v) ->
                            k.stringify() to toSimple(v)
                        }
                        .toMap()
                )
            },

            onWindowed = { w ->
                JsonObject(
                    w.group
                        .map { (k, v) ->
                            k.stringify() to toSimple(v)
                        }
                        .toMap()
                )
            },

            onUniqueLimit = { u ->
                JsonObject(
                    u.group
                        .map { (k, v) ->
                            k.stringify() to toSimple(v)
                        }
                        .toMap()
                )
            },

            onCountLimit = { c ->
                JsonObject(
                    c.group
                        .map { (k, v) ->
                            k.stringify() to toSimple(v)
                        }
                        .toMap()
                )
            }
        )

        return listOfNotNull(groupCmd, cutoff, groupObj)
    }

    internal fun Num.stringify(): String {
        // Used both for numeric group keys and for command bounds.
        return number.toString()
    }

    private fun serializeNum(num: Num): JsonElement {
        return JsonPrimitive(num.number)
    }

    private fun printOp(op: PrimitiveOperation): Char {
        return when (op) {
            is PrimitiveOperation.Add -> 'p'
            is PrimitiveOperation.Mul -> 'm'
            is PrimitiveOperation.Max -> 'v'
            is PrimitiveOperation.Min -> 'n'
        }
    }

    private fun printOne(command: PrimitiveOperation): String {
        // Only Add and Mul can carry a bound; Max and Min always print without one.
        val boundClause =
            when (command) {
                is PrimitiveOperation.Add -> command.bound?.let { 'b' + it.stringify() } ?: ""
                is PrimitiveOperation.Mul -> command.bound?.let { 'b' + it.stringify() } ?: ""
                else -> ""
            }
        return if (command.n == 1) {
            boundClause + printOp(command)
        } else {
            // An Add with a bound whose number prints as 10 and n=3 gives "b10p3", while a Min
            // with n=1 gives just "n".
            boundClause + printOp(command) + command.n
        }
    }
}
