/*
 * Turns the query engine's JSON state into CRDTState trees. Input is parsed to a JsonElement, and
 * any nested arrays are flattened into one list of leaves. readArray then matches that list's
 * length and leading strings against a few fixed shapes: a group command with optional primitive
 * commands, a cutoff and an object; an object alone; or a tuple of numbers. Object values are fed
 * back through toCRDTState, so groups nest recursively. Primitive command strings such as "pb3"
 * are read by a small character state machine, and group command strings such as "x3" by
 * parseGroup, which hands the object to a MkGroup that picks string or numeric keys.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.pow

object Parse {

    // throws on malformed input - [fromString] and [fromBytes] return a [Result] instead.
    @JvmStatic
    fun fromStringOrThrow( state: String ): CRDTState {
        return toCRDTState( Json.parseToJsonElement( state ) )
    }

    // throws on malformed input
    @JvmStatic
    fun userStateFromStringOrThrow( state: String ): Map<String, Map<String, CRDTState>> {
        // Decoding is done by kotlinx's reified decodeFromString for the whole nested map type, so
        // both outer levels must be JSON objects with string keys.
        return Json.decodeFromString( state )
    }

    // throws on malformed input - [fromString] and [fromBytes] return a [Result] instead.
    @JvmStatic
    fun fromJsonElementOrThrow( state: JsonElement ): CRDTState {
        // Takes an already parsed element, so nested arrays inside it are flattened exactly as
        // they are for parsed text.
        return toCRDTState( state )
    }

    /**
     * Decodes query engine state from its JSON form.
     *
     * A [SerializationException] raised while parsing is returned as a failed [Result].
     */
    fun fromString(state: String): Result<CRDTState> {
        // Only SerializationException, which Json.parseToJsonElement throws for malformed JSON, is
        // turned into a failure; other exception types are not caught here.
        return try {
            Result.success(toCRDTState(Json.parseToJsonElement(state)))
        } catch (e: SerializationException) {
            Result.failure(e)
        }
    }

    fun fromBytes(state: ByteArray): Result<CRDTState> {
        // decodeToString reads the bytes as UTF-8 and replaces malformed sequences with the
        // replacement character rather than failing.
        return fromString(state.decodeToString())
    }

    internal fun toCRDTState(element: JsonElement): CRDTState {
        // JSON null maps straight to a null state. A lone scalar or object becomes a one-element
        // list, and an empty array also ends as a null state inside readArray.
        return when (element) {
            is JsonNull -> CRDTState(ExtendedAlgebra.Null)

            else -> readArray(flattenArrays(element))
        }
    }

    /**
     * Flattens (possibly nested) JSON arrays into a single list of their non-array elements,
     * so the query state can be read more easily.
     */
    private fun flattenArrays(json: JsonElement): List<JsonElement> {
        // Counts leaves so the result list can be allocated at its final size; an empty array
        // counts as zero.
        fun getSize(json: JsonElement): Int {
            return when (json) {
                is JsonArray -> run {
                    var size = 0
                    for (i in 0 until json.size) {
                        size += getSize(json[i])
                    }
                    size
                }

                else -> 1
            }
        }

        // Appends leaves depth-first, left to right, so [[1,2],[3,[4]]] yields 1, 2, 3, 4; objects
        // are leaves and their contents are not flattened.
        fun recurse(lst: ArrayList<JsonElement>, json: JsonElement) {
            when (json) {
                is JsonArray -> {
                    for (i in 0 until json.size) {
                        recurse(lst, json[i])
                    }
                }

                else -> lst.add(json)
            }
        }

        val lst = ArrayList<JsonElement>(getSize(json))
        recurse(lst, json)
        return lst
    }

    // triage a JSON element to one of the ground types that make up query engine state.
    private fun <T> fold(
        element: JsonElement,
        onNull: () -> T,
        onString: (String) -> T,
        onNumber: (Num) -> T,
        onArray: (JsonArray) -> T,
        onObject: (JsonObject) -> T
    ): T {
        // Non-string primitives go to parseNum by their raw text, so a JSON 3 becomes NInt(3) and
        // 3.5 becomes NFloat(3.5).
        return when (element) {
            is JsonNull -> onNull()

            is JsonObject -> onObject(element)

            is JsonArray -> onArray(element)

            is JsonPrimitive ->
                if (element.isString) onString(element.content)
                else onNumber(parseNum(element.content))
        }
    }

    /**
     * Returns null both for non-strings and when f itself returns null, so callers treat both the
     * same as no match.
     */
    private inline fun <T> asString(element: JsonElement, f: (String) -> T): T? {
        return (element as? JsonPrimitive)?.let { prim ->
            if (!prim.isString) null
            else {
                val str = prim.content
                f(str)
            }
        }
    }

    /**
     * The branches are tried in order and the first match wins. Group command strings start with
     * w, u or x and primitive command strings with p, m, n, v or b, so one string never passes
     * both checks.
     */
    private fun readArray(arr: List<JsonElement>): CRDTState {
        // An empty list, e.g. from [] or [[]], is a null state.
        if (arr.isEmpty()) {
            return CRDTState(ExtendedAlgebra.Null)
        } else if (arr.size == 4 && isPrimitiveCommand(arr[0]) && isGroupCommand(arr[1])
            && arr[3] is JsonObject
        ) {
            // Shape [primitives, group command, cutoff, object]: ["p", "x3", 5, {"1": [2]}] gives
            // [Add], a count limit with n 3 and limit NInt(5), and key NInt(1) holding tuple
            // [Value(2)]. fromCutoff picks the key type from the cutoff: a string gives a
            // string-keyed group, a number or null gives a number-keyed group, and an object gives
            // an error value.
            val primitiveCommands = asString(arr[0]) { parsePrimitiveCommandsString(it) }
            val groupCommand = arr[1].jsonPrimitive.content
            return CRDTState(
                fromCutoff(primitiveCommands, groupCommand, arr.get(2), arr.get(3) as JsonObject)
            )
        } else if (arr.size == 3 && isGroupCommand(arr[0]) && arr[2] is JsonObject) {
            // Same shape as above without primitives: [group command, cutoff, object].
            return CRDTState(
                fromCutoff(null, arr[0].jsonPrimitive.content, arr[1], arr[2] as JsonObject)
            )
        } else if (arr.size == 1 && (arr[0] is JsonObject)) {
            // A lone object is an unbounded group keyed by its string keys, with no cutoff or
            // primitive commands.
            return CRDTState(
                ExtendedAlgebra.Value(
                    StateNode(
                        primitive = null,
                        group = parseUnboundedStringGroup(arr[0] as JsonObject),
                        association = null
                    )
                )
            )
        } else if (arr.size == 2 && isPrimitiveCommand(arr[0]) && arr[1] is JsonObject) {
            // Shape [primitives, object]. It is checked before the tuple branch below, which would
            // otherwise take this list and turn the object into an "{object}" error.
            return CRDTState(
                ExtendedAlgebra.Value(
                    StateNode(
                        primitive = asString(arr[0], { parsePrimitiveCommandsString(it) }),
                        group = parseUnboundedStringGroup(arr[1] as JsonObject),
                        association = null
                    )
                )
            )
        } else if (arr.size > 1 && isPrimitiveCommand(arr[0])) {
            // The remaining elements become tuple members, e.g. ["p3", 1, null] gives the Add
            // command after withValue(3) and the tuple [Value(1), Null].
            return CRDTState(
                ExtendedAlgebra.Value(
                    StateNode(
                        primitive = asString(arr[0], { parsePrimitiveCommandsString(it) }),
                        group = parseTuple(arr.drop(1)),
                        association = null
                    )
                )
            )
        }

        // Fallback: a list whose first element is not a primitive command is read wholly as a
        // tuple, and strings in it become Error values holding their text.
        return CRDTState(
            ExtendedAlgebra.Value(
                StateNode(primitive = null, group = parseTuple(arr), association = null)
            )
        )
    }

    // group parse fns

    private fun fromCutoff(
        primitiveCommands: PrimitiveCommands?,
        groupCmdString: String,
        cutoffJson: JsonElement,
        obj: JsonObject
    ): ExtendedAlgebra<StateNode> = fold(
        element = cutoffJson,
        onNull = {
            ExtendedAlgebra.Value(
                parseGroup(
                    cutoff = null,
                    primitiveCommands = primitiveCommands,
                    groupCmdString = groupCmdString,
                    obj = obj,
                    mkGroup = MkGroup.MkNumberGroup
                )
            )
        },
        onString = { str ->
            ExtendedAlgebra.Value(
                parseGroup(
                    cutoff = str,
                    primitiveCommands = primitiveCommands,
                    groupCmdString = groupCmdString,
                    obj = obj,
                    mkGroup = MkGroup.MkStringGroup
                )
            )
        },
        onNumber = { num ->
            ExtendedAlgebra.Value(
                parseGroup(
                    cutoff = num,
                    primitiveCommands = primitiveCommands,
                    groupCmdString = groupCmdString,
                    obj = obj,
                    mkGroup = MkGroup.MkNumberGroup
                )
            )
        },
        onArray = { ExtendedAlgebra.Error("{bad cutoff}") },

        onObject = { ExtendedAlgebra.Error( "{bad cutoff}" )}
    )

    /**
     * Builds the group payload for one key type. K is the cutoff type: String for a string cutoff
     * and Num otherwise. Each value of the object is parsed recursively with toCRDTState.
     */
    interface MkGroup<K> {
        fun windowed(key: K?, group: JsonObject): StatePayload
        // n is the count parsed from the digits after u or x, or 1 when there are none.
        fun countLimit(n: Int, key: K?, group: JsonObject): StatePayload
        fun uniqueLimit(n: Int, key: K?, group: JsonObject): StatePayload

        // Keeps the object's keys as plain strings.
        object MkStringGroup : MkGroup<String> {
            override fun windowed(key: String?, group: JsonObject): StatePayload {
                return StatePayload.StringGroup(
                    CRDTGroup.Windowed(
                        key = key,
                        group = group.mapValues { toCRDTState(it.value) }
                    )
                )
            }

            override fun countLimit(n: Int, key: String?, group: JsonObject): StatePayload {
                return StatePayload.StringGroup(
                    CRDTGroup.CountLimit(
                        n = n,
                        limit = key,
                        group = group.mapValues { toCRDTState(it.value) }
                    )
                )
            }

            override fun uniqueLimit(n: Int, key: String?, group: JsonObject): StatePayload {
                return StatePayload.StringGroup(
                    CRDTGroup.UniqueLimit(
                        n = n,
                        limit = key,
                        group = group.mapValues { toCRDTState(it.value) }
                    )
                )
            }
        }

        // Parses the object's keys into Num through readKeys, so "2" becomes NInt(2) and "2.5"
        // becomes NFloat(2.5).
        object MkNumberGroup : MkGroup<Num> {
            override fun windowed(key: Num?, group: JsonObject): StatePayload {
                return StatePayload.NumberGroup(
                    CRDTGroup.Windowed(
                        key = key,
                        group = readKeys(group.mapValues { toCRDTState(it.value) })
                    )
                )
            }

            override fun countLimit(n: Int, key: Num?, group: JsonObject): StatePayload {
                return StatePayload.NumberGroup(
                    CRDTGroup.CountLimit(
                        n = n,
                        limit = key,
                        group = readKeys(group.mapValues { toCRDTState(it.value) })
                    )
                )
            }

            override fun uniqueLimit(n: Int, key: Num?, group: JsonObject): StatePayload {
                return StatePayload.NumberGroup(
                    CRDTGroup.UniqueLimit(
                        n = n,
                        limit = key,
                        group = readKeys(group.mapValues { toCRDTState(it.value) })
                    )
                )
            }

            // keys that are not made up of digits and '.' only are dropped
            private fun <A> readKeys(map: Map<String, A>): Map<Num, A> {
                // Capacity map.size with load factor 1 holds every kept entry without resizing.
                // Keys that parse to the same Num, such as "1" and "01", collide, and the entry
                // iterated later wins.
                val result = HashMap<Num, A>(map.size, 1f)
                for (entry in map.entries) {
                    // A key is kept only if every character is a digit or '.', so "10" and "1.5"
                    // stay while "a1" and "-1" are dropped.
                    if (!entry.key.any { chr -> chr != '.' && !chr.isDigit() }) {
                        result[parseNum(entry.key)] = entry.value
                    }
                }
                return result
            }
        }
    }

    /**
     * Splits the group command into its first character and a digit tail. "x12" gives countLimit
     * with n 12, "u" gives uniqueLimit with n 1, and "w" gives a windowed group. isGroupCommand
     * has already checked the string, so first() sees a non-empty string.
     */
    private fun <K> parseGroup(
        cutoff: K?,
        primitiveCommands: PrimitiveCommands?,
        groupCmdString: String,
        obj: JsonObject,
        mkGroup: MkGroup<K>
    ): StateNode {
        val ls = groupCmdString.toList()
        val cmd = ls.first()
        val nums = ls.drop(1)
        val quant = when (nums.isNotEmpty()) {
            true -> nums.joinToString(separator = "").toInt()
            false -> 1
        }
        return if (cmd == 'w' && nums.isEmpty()) {
            StateNode(
                primitive = primitiveCommands,
                group = mkGroup.windowed(cutoff, obj),
                association = null
            )
        } else if (cmd == 'u') {
            StateNode(
                primitive = primitiveCommands,
                group = mkGroup.uniqueLimit(quant, cutoff, obj),
                association = null
            )
        } else if (cmd == 'x') {
            StateNode(
                primitive = primitiveCommands,
                group = mkGroup.countLimit(quant, cutoff, obj),
                association = null
            )
        } else {
            throw IllegalArgumentException("invalid group command")
        }
    }

    /**
     * Each element is read on its own, and list order is kept as tuple order.
     */
    private fun parseTuple(tup: List<JsonElement>): StatePayload {
        return StatePayload.Tuple(tup.map { parseTupleElement(it) })
    }

    /**
     * Only numbers become values. A string is kept as the text of an Error, and objects or arrays
     * become fixed error markers.
     */
    private fun parseTupleElement(el: JsonElement): ExtendedAlgebra<Num> {
        return fold(
            element = el,
            onNull = { ExtendedAlgebra.Null },
            onString = { ExtendedAlgebra.Error(it) },
            onNumber = { ExtendedAlgebra.Value(it) },
            onArray = { ExtendedAlgebra.Error("{Array}") },
            onObject = { ExtendedAlgebra.Error("{object}") }
        )
    }

    private fun parseNum(str: String): Num {
        // Integers that fit a Long become NInt. Anything else, including decimals, exponents such
        // as 1e3 and integers beyond the Long range, is read as a Double.
        return str.toLongOrNull()?.let { Num.NInt(it) } ?: Num.NFloat(str.toDouble())
    }

    /**
     * Unlike the groups built by MkStringGroup, this one has no cutoff or count and is wrapped in
     * CRDTGroup.Unbounded.
     */
    private fun parseUnboundedStringGroup(obj: JsonObject): StatePayload {
        val output = HashMap<String, CRDTState>(obj.size, 1f)
        obj.forEach { k, v -> output[k] = toCRDTState(v) }
        return StatePayload.StringGroup(CRDTGroup.Unbounded(output))
    }

    /**
     * Accepts exactly "w", or u or x followed only by digits. "u" and "x10" pass, while "w2",
     * "u1a" and non-strings fail.
     */
    private fun isGroupCommand(json: JsonElement): Boolean {
        return (json as? JsonPrimitive)?.let { str ->
            if (!str.isString) false
            else {
                val st = str.content
                if (st.isEmpty()) false
                else if (st == "w") true
                else if (st[0] == 'u' || st[0] == 'x') st.drop(1).all { it.isDigit() }
                else false
            }
        } ?: false
    }



    private fun isPrimitiveCommand(json: JsonElement): Boolean {
        // A string counts as a primitive command only if the whole string parses to at least one
        // operation, so "" and "b5" fail.
        return asString(json) { parsePrimitiveCommandsString(it) } != null
    }

    /**
     * Reads the string left to right as a small state machine. A letter p, m, n or v appends an
     * operation, and one digit right after it is applied with withValue. A b starts a bound whose
     * digits and single optional '.' build a Num that the next p or m receives, while n and v
     * ignore it. Any other character, including a second digit after a command, rejects the whole
     * string with null.
     */
    private fun parsePrimitiveCommandsString(string: String): PrimitiveCommands? {
        val cmds = ArrayList<PrimitiveOperation>(string.length)
        var orphanedCmd = false
        var orphanedBound = false
        var bound: Num? = null
        // Counts bound digits; it is reset at '.', so afterwards it counts fraction digits and
        // sets the place of the next one.
        var boundDigits = 0

        for (chr in string) {
            // "p3" replaces Add with its withValue(3) form. In "p34" the 4 finds no pending
            // command or bound and reaches the rejecting branch.
            if (chr.isDigit() && orphanedCmd) {
                // shouldn't throw since we are definitely non-empty
                val c = cmds.removeLast()
                cmds.add(c.withValue(chr.digitToInt()))
                orphanedCmd = false
            } else if (chr == '.' && bound is Num.NInt) {
                bound = (bound as Num.NInt).toFloat()
                boundDigits = 0
            } else if (chr.isDigit() && orphanedBound) {
                // Trace of "b12.5": 1 gives NInt(1), 2 gives NInt(12), '.' gives a float of 12
                // with boundDigits 0, and 5 adds 5/10^1, giving 12.5.
                bound = when (val bnd = bound) {
                    is Num.NInt -> Num.NInt(10 * bnd.number + chr.digitToInt())
                    is Num.NFloat -> Num.NFloat(bnd.number + (chr.digitToInt() / (10.0.pow(1 + boundDigits))))
                    null -> Num.NInt(chr.digitToInt().toLong())
                }

                boundDigits += 1
            } else if (chr == 'b') {
                // Starting a bound discards any earlier unused bound and stops further digits from
                // attaching to the previous command.
                orphanedBound = true
                orphanedCmd = false
                bound = null
                boundDigits = 0
            } else {
                // Digits that arrive while neither a command nor a bound is pending also end up
                // here, as in "3p", and make parsePrimitiveOperation return null.
                orphanedCmd = true
                orphanedBound = false
                val op = parsePrimitiveOperation(chr) ?: return null // maybe Null would be better?
                when (op) {
                    PrimitiveOperation.Op.ADD ->
                        cmds.add(
                            PrimitiveOperation.Add(
                                bound = bound
                            )
                        )

                    PrimitiveOperation.Op.MUL ->
                        cmds.add(
                            PrimitiveOperation.Mul(
                                bound = bound
                            )
                        )

                    PrimitiveOperation.Op.MIN ->
                        cmds.add(
                            PrimitiveOperation.Min()
                        )

                    PrimitiveOperation.Op.MAX ->
                        cmds.add(
                            PrimitiveOperation.Max()
                        )

                    else -> Unit
                }

                // A bound is used by at most one command; a trailing bound with no command after
                // it, as in "pb3", is dropped.
                bound = null
            }
        }
        // An empty result, from "" or from a string holding only a bound, means there are no
        // primitive commands.
        return if (cmds.isEmpty()) null else PrimitiveCommands(cmds)
    }


    /**
     * Any character outside these four letters yields null, which makes
     * parsePrimitiveCommandsString reject its whole input.
     */
    private fun parsePrimitiveOperation(cmd: Char): PrimitiveOperation.Op? {
        return when (cmd) {
            'p' -> PrimitiveOperation.Op.ADD
            'm' -> PrimitiveOperation.Op.MUL
            'n' -> PrimitiveOperation.Op.MIN
            'v' -> PrimitiveOperation.Op.MAX
            else -> null
        }
    }
}
