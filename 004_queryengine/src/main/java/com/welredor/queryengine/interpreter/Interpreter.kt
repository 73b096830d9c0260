/*
 * Turns a compact JSON-like query description (QJson trees plus shared lookup tables) into
 * executable query objects built from Predicates and Queries. parse packs the definition's
 * literal, event, property, automaton and subexpression tables into one Lookups value, then walks
 * each query tree with toQuery. Each function node's command string selects a handler in
 * commandToFunction, which checks the parameter count, resolves index references through the
 * to*Identifier helpers and recursively converts nested parameters before calling the matching
 * factory. Subexpressions are parsed on first reference and cached in that Lookups, so within one
 * parse call every query sees the same object for a given index. A query whose conversion raises
 * IllegalArgumentException is left out of the result rather than failing the whole batch.
 */
package com.welredor.queryengine.interpreter

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.PropertyType
import com.welredor.queryengine.interpreter.QJson.QJsonPrimitive
import com.welredor.queryengine.queries.EventIdentifier
import com.welredor.queryengine.queries.ExternalQuery
import com.welredor.queryengine.queries.FSMIdentifier
import com.welredor.queryengine.queries.LiteralIdentifier
import com.welredor.queryengine.queries.Predicates
import com.welredor.queryengine.queries.PropertyIdentifier
import com.welredor.queryengine.queries.Queries
import com.welredor.queryengine.queries.Query
import com.welredor.queryengine.queries.SubexpressionIdentifier

/**
 * P is the property value type shared by every predicate and query this interpreter builds; apart
 * from the two factories and the dispatch table, all per-run state lives in the Lookups that each
 * parse call creates.
 */
class Interpreter<P : Any>(
    propertyType: PropertyType<P>,
) {

    /**
     * Both factories are built from the same propertyType, and queries receives this predicates
     * instance.
     */
    private val predicates = Predicates(propertyType)
    private val queries = Queries(propertyType, predicates)

    /**
     * Pairs the raw subexpression trees with a cache of their parsed forms keyed by list index;
     * parsed is filled lazily by toSubexpressionIdentifier and mutated during parsing, so one
     * instance belongs to a single parse call.
     */
    data class SubexpressionsLookup(
        val unparsed: List<QJson>,
        val parsed: MutableMap<Int, Any>,
    )

    /**
     * Bundles the tables that integer parameters index into: an integer in a literal, event,
     * property or automaton slot is a position in the matching list, so repeated strings and paths
     * can be written once per definition.
     */
    private data class Lookups(
        val literalsLookup: List<String>,
        val eventsLookup: List<String>,
        val propertiesLookup: List<List<String>>,
        val ahoCorasickLookup: List<List<Map<String, Int>>>,
        val subexpressionsLookup: SubexpressionsLookup,
    )

    /**
     * Accepts either an index into eventsLookup or an inline event name; the integer is narrowed
     * with toInt, so QLong 2 selects the third entry. Any other node type throws
     * IllegalArgumentException, which drops the enclosing query in parse.
     */
    private fun toEventIdentifier(lookups: Lookups, param: QJson) = when (param) {
        is QJsonPrimitive.QLong -> EventIdentifier(lookups.eventsLookup[param.value.toInt()])
        is QJsonPrimitive.QString -> EventIdentifier(param.value)
        else -> throw IllegalArgumentException("Not a string or int: $param")
    }.value

    /**
     * A property path is either an index into propertiesLookup or an inline array whose elements
     * are all strings, such as ["user", "age"]; an empty array passes the all check and gives an
     * empty path, while a mixed array is rejected.
     */
    private fun toPropertyIdentifier(lookups: Lookups, param: QJson) = when {
        param is QJsonPrimitive.QLong -> PropertyIdentifier(lookups.propertiesLookup[param.value.toInt()])
        param is QJson.QArray &&
            param.value.all { it is QJsonPrimitive.QString } -> PropertyIdentifier(param.value.map { (it as QJsonPrimitive.QString).value })
        else -> throw IllegalArgumentException("Not a string or list of strings: $param")
    }.value

    /**
     * Literals come by index into literalsLookup or inline as a string; the resolved value is cast
     * to String before it is returned.
     */
    private fun toLiteralIdentifier(lookups: Lookups, param: QJson) = when (param) {
        is QJsonPrimitive.QLong -> LiteralIdentifier(lookups.literalsLookup[param.value.toInt()])
        is QJsonPrimitive.QString -> LiteralIdentifier(param.value)
        is QJsonPrimitive.QNull -> LiteralIdentifier(null)
        else -> throw IllegalArgumentException("Not a string or int: $param")
    }.value as String

    /**
     * Resolves a subexpression index to its parsed value, parsing it on first use and caching it
     * so later references anywhere in the same parse share one object. The parameter must be an
     * integer node, and the stored entry must be a function reference or call.
     */
    private fun toSubexpressionIdentifier(lookups: Lookups, param: QJson): SubexpressionIdentifier {
        val index = (param as QJsonPrimitive.QLong).value.toInt()
        return SubexpressionIdentifier(
            lookups
                .subexpressionsLookup
                .parsed[index] ?: run {
                // Only function nodes are valid subexpression bodies; primitives or arrays throw
                // IllegalArgumentException. Parsing the body may reach further ref commands, which
                // recurse back through this method.
                when (val u = lookups.subexpressionsLookup.unparsed[index]) {
                    is QJson.FunctionRef, is QJson.FunctionCall -> toQuery(lookups, u)
                    else -> throw IllegalArgumentException("Unexpected type in subexpression, got $u")
                }?.also {
                    // The cache is written only after a successful non-null parse, so a failure
                    // leaves the slot empty and a later reference parses it again.
                    lookups.subexpressionsLookup.parsed[index] = it
                } ?: throw IllegalArgumentException("Unexpected null when parsing subexpression")
            },
            index = index,
        )
    }

    /**
     * Converts one automaton table into the parallel arrays FSMIdentifier takes. Each list element
     * is one state: every key other than su and te is a transition whose first character is the
     * input symbol and whose value is the target state index. For example the state {"a": 1, "b":
     * 2, "su": 3, "te": 1} gives symbols ['a','b'], targets [1,2], start id 3 and terminating
     * true. Transition order follows the map's iteration order.
     */
    private fun convertFSM(
        fsm: List<Map<String, Int>>,
    ): FSMIdentifier {
        // The inner unzip splits one state's transitions into symbols and targets; the outer unzip
        // gathers them into a list of symbol lists and a list of target lists, so index i in each
        // lines up with state i.
        val fsmPairs = fsm.map { it.toList() }
        // "su" (start id) and "te" (terminating) are state markers, not transitions
        val (sources, targets) = fsmPairs
            .map { entry ->
                entry
                    .filterNot { it.first == "su" || it.first == "te" }
                    .map { it.first.first() to it.second }
                    .unzip()
            }
            .unzip()

        // One start id and one terminating flag per state, sized to the state count.
        val startIds = IntArray(fsmPairs.size)
        val terminatingStates = BooleanArray(fsmPairs.size)

        // A state without su gets start id 0; te marks a state as terminating by its presence
        // alone, and its value is never read.
        fsmPairs.forEachIndexed { i, entry ->
            startIds[i] = entry.firstOrNull { it.first == "su" }?.second ?: 0
            terminatingStates[i] = entry.any { it.first == "te" }
        }

        // All four arrays have one slot per state, so a state with no transitions still has empty
        // symbol and target arrays at its index.
        return FSMIdentifier(
            sources = sources.map { it.toCharArray() }.toTypedArray(),
            targets = targets.map { it.toIntArray() }.toTypedArray(),
            suArray = startIds,
            teArray = terminatingStates,
        )
    }

    /**
     * Automata can only be referenced by index into ahoCorasickLookup and are converted afresh on
     * every reference rather than cached; when the definition has no automaton table, parse
     * supplies an empty list, so every index is out of range.
     */
    private fun toFSMIdentifier(lookups: Lookups, param: QJson): FSMIdentifier {
        return if (param is QJsonPrimitive.QLong) {
            convertFSM(lookups.ahoCorasickLookup[param.value.toInt()])
        } else {
            throw IllegalArgumentException("Must be a reference (index), was: $param")
        }
    }

    /**
     * Core recursive conversion: primitives become plain Kotlin values, arrays become lists of
     * converted elements, and function nodes dispatch through parseCommandWithParams. Integers
     * become Double, so QLong 5 returns 5.0, which is why handlers can cast numeric arguments to
     * Double or Number whether the source wrote 5 or 5.0. A FunctionRef is a call with no
     * parameters, so a bare t or i_ yields that predicate itself.
     */
    private fun toQuery(lookups: Lookups, query: QJson): Any? = when (query) {
        is QJsonPrimitive.QNull -> null
        is QJsonPrimitive.QLong -> query.value.toDouble()
        is QJsonPrimitive.QDouble -> query.value
        is QJsonPrimitive.QBoolean -> query.value
        is QJsonPrimitive.QString -> query.value
        is QJson.QArray -> query.value.map { toQuery(lookups, it) }
        is QJson.FunctionCall -> parseCommandWithParams(lookups, query.command, query.params)
        is QJson.FunctionRef -> parseCommandWithParams(lookups, query.command, emptyList())
    }

    /**
     * Unlike toQuery, keeps an integer node as a Long and refuses every other node type; cb uses
     * it for its fourth parameter.
     */
    private fun toLong(query: QJson): Long {
        return if (query is QJsonPrimitive.QLong) {
            query.value
        } else {
            throw IllegalArgumentException("Must be a Long, was: $query")
        }
    }

    /**
     * Dispatch table from command name to handler. Each handler receives the lookups, the command
     * name (ignored by every handler here) and the raw parameter nodes, checks the count with
     * require, whose failure is an IllegalArgumentException that drops the query in parse, and
     * converts each parameter as its factory needs. Many forms, such as e_ or pg, take a property
     * path as their first parameter.
     */
    private val commandToFunction: Map<String, (Lookups, String, List<QJson>) -> Any?> = mapOf(
        "e_" to { lookups, _, p ->
            require(p.size == 2)
            // The comparison value is passed as the raw primitive node rather than through
            // toQuery, so the equality predicate receives its original JSON type.
            predicates.propertyEqual(toPropertyIdentifier(lookups, p[0]), p[1] as QJsonPrimitive)
        },
        "n_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyNotEqual(toPropertyIdentifier(lookups, p[0]), p[1] as QJsonPrimitive)
        },
        "g_" to { lookups, _, p ->
            require(p.size == 2)
            // Ordering comparisons convert the bound through toQuery, so an integer bound arrives
            // as a Double; a non-numeric node fails the Number cast.
            predicates.propertyGreater(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "ge_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyGreaterEqual(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "l_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyLess(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "le_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyLessEqual(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "s" to { lookups, _, p -> predicates.isSubstring(toLiteralIdentifier(lookups, p[0])) },
        "s_" to { lookups, _, p ->
            require(p.size == 2)
            // The substring to find goes through toLiteralIdentifier, so it may be an inline
            // string or a literalsLookup index.
            predicates.propertySubString(toPropertyIdentifier(lookups, p[0]), toLiteralIdentifier(lookups, p[1]))
        },
        "pe" to { lookups, _, p ->
            require(p.size == 2)
            // The p-prefixed forms take the same parameters as e_, n_, g_ and the rest, but call
            // the underscore-suffixed predicate variants.
            predicates.propertyEqual_(toPropertyIdentifier(lookups, p[0]), p[1] as QJsonPrimitive)
        },
        "pn" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyNotEqual_(toPropertyIdentifier(lookups, p[0]), p[1] as QJsonPrimitive)
        },
        "pg" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyGreater_(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "pge" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyGreaterEqual_(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "pl" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyLess_(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "ple" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyLessEqual_(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "ps" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertySubString_(toPropertyIdentifier(lookups, p[0]), toLiteralIdentifier(lookups, p[1]))
        },
        "pc" to { lookups, _, p ->
            require(p.size == 2)
            // Here the value sought is passed as a raw primitive, while pc_ below resolves it as a
            // literal that may be a literalsLookup index.
            predicates.propertyContains_(toPropertyIdentifier(lookups, p[0]), p[1] as QJsonPrimitive)
        },
        "pc_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyContainsLitRef_(toPropertyIdentifier(lookups, p[0]), toLiteralIdentifier(lookups, p[1]))
        },
        "t" to { _, _, p ->
            require(p.isEmpty())
            // t and i_ take no parameters; they are the commands that QJsonDefaults appends for
            // omitted trailing function arguments.
            predicates.always<Any?>()
        },
        "i_" to { _, _, p ->
            require(p.isEmpty())
            predicates.id<Any?>()
        },
        "g" to { lookups, _, p ->
            require(p.size == 1)
            // The single bound is cast to Double, which succeeds for integer input only because
            // toQuery has already widened QLong to Double.
            predicates.isGreater(toQuery(lookups, p[0]) as Double)
        },
        "ge" to { lookups, _, p ->
            require(p.size == 1)
            predicates.isGreaterEqual(toQuery(lookups, p[0]) as Double)
        },
        "l" to { lookups, _, p ->
            require(p.size == 1)
            predicates.isLess(toQuery(lookups, p[0]) as Double)
        },
        "le" to { lookups, _, p ->
            require(p.size == 1)
            predicates.isLessEqual(toQuery(lookups, p[0]) as Double)
        },
        "nt" to { lookups, _, p ->
            require(p.size == 1)
            // The operand must convert to a predicate, usually a nested function call node.
            predicates.not(toQuery(lookups, p[0]) as (Any?) -> Boolean)
        },
        "e" to { _, _, p -> predicates.isEqual(p[0] as QJsonPrimitive) },
        "n0" to { _, _, p ->
            require(p.isEmpty())
            // n0 takes no parameters and returns an existing predicate held by predicates instead
            // of building a new one.
            predicates.notBooleanId
        },
        "n" to { _, _, p ->
            require(p.size == 1)
            // As with e, the value is passed as the raw primitive node.
            predicates.isNotEqual(p[0] as QJsonPrimitive)
        },
        "o" to { lookups, _, p ->
            require(p.size == 1)
            // The single parameter must be an array of function nodes, which toQuery converts
            // element by element into the list of predicates.
            predicates.orList(toQuery(lookups, p[0]) as List<(Any?) -> Boolean>)
        },
        "a" to { lookups, _, p ->
            require(p.size == 1)
            predicates.andList(toQuery(lookups, p[0]) as List<(Any?) -> Boolean>)
        },
        "c" to { lookups, _, p ->
            require(p.size == 1)
            // The value sought goes through toQuery, so an integer arrives as a Double; c_ below
            // passes the raw primitive instead.
            predicates.arrayContains(toQuery(lookups, p[0]) as Any)
        },
        "c_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.arrayContains_(toPropertyIdentifier(lookups, p[0]), p[1] as QJsonPrimitive)
        },
        "cx" to { lookups, _, p -> predicates.arrayContainsLitRef(toLiteralIdentifier(lookups, p[0])) },
        "cl_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.arrayContainsLitRef_(toPropertyIdentifier(lookups, p[0]), toLiteralIdentifier(lookups, p[1]))
        },
        "w" to { lookups, _, p -> predicates.isEqualLitRef(toLiteralIdentifier(lookups, p[0])) },
        "x" to { lookups, _, p -> predicates.isNotEqualLitRef(toLiteralIdentifier(lookups, p[0])) },
        "y" to { lookups, _, p ->
            require(p.size == 2)
            // y calls propertyEqualLitRef_ and y_ calls propertyEqualLitRef, and z and z_ pair up
            // the same way; all four take a path and then a literal.
            predicates.propertyEqualLitRef_(toPropertyIdentifier(lookups, p[0]), toLiteralIdentifier(lookups, p[1]))
        },
        "y_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyEqualLitRef(toPropertyIdentifier(lookups, p[0]), toLiteralIdentifier(lookups, p[1]))
        },
        "z" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyNotEqualLitRef_(toPropertyIdentifier(lookups, p[0]), toLiteralIdentifier(lookups, p[1]))
        },
        "z_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.propertyNotEqualLitRef(toPropertyIdentifier(lookups, p[0]), toLiteralIdentifier(lookups, p[1]))
        },
        "tb" to { lookups, _, p ->
            require(p.size == 2)
            // Time bounds go through toQuery, so integer timestamps arrive as Double values typed
            // as Number.
            predicates.timeBetween(toQuery(lookups, p[0]) as Number, toQuery(lookups, p[1]) as Number)
        },
        "te" to { lookups, _, p ->
            require(p.size == 1)
            predicates.timeEqual(toQuery(lookups, p[0]) as Number)
        },
        "te_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.timeEqual_(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "tg" to { lookups, _, p ->
            require(p.size == 1)
            predicates.timeGreater(toQuery(lookups, p[0]) as Number)
        },
        "tg_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.timeGreater_(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "tge" to { lookups, _, p ->
            require(p.size == 1)
            predicates.timeGreaterEqual(toQuery(lookups, p[0]) as Number)
        },
        "tge_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.timeGreaterEqual_(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "tl" to { lookups, _, p ->
            require(p.size == 1)
            predicates.timeLess(toQuery(lookups, p[0]) as Number)
        },
        "tl_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.timeLess_(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "tle" to { lookups, _, p ->
            require(p.size == 1)
            predicates.timeLessEqual(toQuery(lookups, p[0]) as Number)
        },
        "tle_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.timeLessEqual_(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "tn" to { lookups, _, p ->
            require(p.size == 1)
            predicates.timeNotEqual(toQuery(lookups, p[0]) as Number)
        },
        "tn_" to { lookups, _, p ->
            require(p.size == 2)
            predicates.timeNotEqual_(toPropertyIdentifier(lookups, p[0]), toQuery(lookups, p[1]) as Number)
        },
        "ref" to { lookups, _, p ->
            require(p.size == 1)
            // ref links to a shared subexpression by index; it is parsed at most once per parse
            // call and reused by every later ref to the same index.
            predicates.ref(toSubexpressionIdentifier(lookups, p[0]))
        },
        "pacs" to {
                lookups, _, p ->
            require(p.size == 2)
            // pacs and acs_ take the same path and automaton index and differ only in the search
            // predicate they call.
            predicates.propertyAhoCorasickSearch_(
                toPropertyIdentifier(lookups, p[0]),
                toFSMIdentifier(lookups, p[1]),
            )
        },
        "acs_" to {
                lookups, _, p ->
            require(p.size == 2)
            predicates.propertyAhoCorasickSearch(
                toPropertyIdentifier(lookups, p[0]),
                toFSMIdentifier(lookups, p[1]),
            )
        },
        "as" to {
                // as and os build one predicate per array element through higherOrderPredicate,
                // then combine them with anyPredicate or allPredicates respectively.
                lookups, _, p ->
            higherOrderPredicate(lookups, p, predicates::anyPredicate)
        },
        "os" to {
                lookups, _, p ->
            higherOrderPredicate(lookups, p, predicates::allPredicates)
        },

        "af_s" to {
                // The parameters are two property paths, a function taking a Double and a
                // predicate; if the predicate is omitted, addDefaults appends a reference to t.
                lookups, _, p ->
            val params = p.addDefaults(4, QJsonDefaults.always)
            // With a single default, takeLast returns at most one element, so only the last
            // parameter can be omitted: three parameters become four, but two become three and
            // fail this require. More than four makes takeLast's count negative, which also throws
            // IllegalArgumentException.
            require(params.size == 4)
            predicates.arraySum(
                toPropertyIdentifier(lookups, params[0]),
                toPropertyIdentifier(lookups, params[1]),
                toQuery(lookups, params[2]) as (Double) -> Any,
                toQuery(lookups, params[3]) as (Any?) -> Boolean,
            )
        },
        "af_p" to { lookups, _, p ->
            val params = p.addDefaults(4, QJsonDefaults.always)
            require(params.size == 4)
            predicates.arrayProduct(
                toPropertyIdentifier(lookups, params[0]),
                toPropertyIdentifier(lookups, params[1]),
                toQuery(lookups, params[2]) as (Double) -> Any,
                toQuery(lookups, params[3]) as (Any?) -> Boolean,
            )
        },
        "af_u" to { lookups, _, p ->
            val params = p.addDefaults(3, QJsonDefaults.always)
            // Union and intersection take one path and two element predicates; only the second may
            // be left out.
            require(params.size == 3)
            predicates.arrayUnion(
                toPropertyIdentifier(lookups, params[0]),
                toQuery(lookups, params[1]) as (P?) -> Boolean,
                toQuery(lookups, params[2]) as (P?) -> Boolean,
            )
        },
        "af_i" to { lookups, _, p ->
            val params = p.addDefaults(3, QJsonDefaults.always)
            require(params.size == 3)
            predicates.arrayIntersection(
                toPropertyIdentifier(lookups, params[0]),
                toQuery(lookups, params[1]) as (P?) -> Boolean,
                toQuery(lookups, params[2]) as (P?) -> Boolean,
            )
        },
        "af_m" to { lookups, _, p ->
            val params = p.addDefaults(4, QJsonDefaults.always)
            require(params.size == 4)
            predicates.arrayMean(
                toPropertyIdentifier(lookups, params[0]),
                toPropertyIdentifier(lookups, params[1]),
                toQuery(lookups, params[2]) as (Double) -> Any,
                toQuery(lookups, params[3]) as (Any?) -> Boolean,
            )
        },
        "af_n" to { lookups, _, p ->
            val params = p.addDefaults(4, QJsonDefaults.always)
            require(params.size == 4)
            predicates.arrayMin(
                toPropertyIdentifier(lookups, params[0]),
                toPropertyIdentifier(lookups, params[1]),
                toQuery(lookups, params[2]) as (Double) -> Any,
                toQuery(lookups, params[3]) as (Any?) -> Boolean,
            )
        },
        "af_x" to { lookups, _, p ->
            val params = p.addDefaults(4, QJsonDefaults.always)
            require(params.size == 4)
            predicates.arrayMax(
                toPropertyIdentifier(lookups, params[0]),
                toPropertyIdentifier(lookups, params[1]),
                toQuery(lookups, params[2]) as (Double) -> Any,
                toQuery(lookups, params[3]) as (Any?) -> Boolean,
            )
        },
        "af_l" to { lookups, _, p ->
            val params = p.addDefaults(3, QJsonDefaults.always)
            require(params.size == 3)
            // The length transform receives an Int rather than a Double.
            predicates.arrayLength(
                toPropertyIdentifier(lookups, params[0]),
                toQuery(lookups, params[1]) as (Int) -> Any,
                toQuery(lookups, params[2]) as (P?) -> Boolean,
            )
        },
        "sq" to { lookups, _, p ->
            require(p.size == 1)
            // sq and vq wrap one nested node, which must itself convert to a Query.
            queries.sessionQuery(toQuery(lookups, p[0]) as Query<Any, P>)
        },
        "vq" to { lookups, _, p ->
            require(p.size == 1)
            queries.viewQuery(toQuery(lookups, p[0]) as Query<Any, P>)
        },
        "tw" to {
                // The third parameter defaults to the integer 100, which toQuery turns into 100.0
                // like any written value.
                lookups, _, p ->
            val params = p.addDefaults(3, QJsonPrimitive.QLong(100))
            require(params.size == 3)
            queries.timeWindow(
                toQuery(lookups, params[0]) as Query<Any, P>,
                toQuery(lookups, params[1]) as Number,
                toQuery(lookups, params[2]) as Number,
            )
        },
        "cw" to {
                // An omitted third parameter becomes a reference to i_, so the count function
                // defaults to what that command produces.
                lookups, _, p ->
            val params = p.addDefaults(3, QJsonDefaults.id)
            require(params.size == 3)
            queries.countWhere(
                toEventIdentifier(lookups, params[0]),
                toQuery(lookups, params[1]) as (PropertyObject<P>?) -> Boolean,
                toQuery(lookups, params[2]) as (Long) -> Any,
            )
        },
        "cb" to {
                // cb has no defaults; its fourth parameter must be an integer node, read by toLong
                // so it stays a Long.
                lookups, _, p ->
            require(p.size == 4)
            queries.boundedCountWhere(
                toEventIdentifier(lookups, p[0]),
                toQuery(lookups, p[1]) as (PropertyObject<P>?) -> Boolean,
                toQuery(lookups, p[2]) as (Long) -> Any,
                toLong(p[3]),
            )
        },
        "dscq" to {
                // dscq needs all four parameters; the last goes through toQuery, so an integer
                // arrives as a Double.
                lookups, _, p ->
            require(p.size == 4)
            queries.distinctSessionCountQuery(
                toEventIdentifier(lookups, p[0]),
                toQuery(lookups, p[1]) as (PropertyObject<P>?) -> Boolean,
                toQuery(lookups, p[2]) as (Number) -> Any,
                toQuery(lookups, p[3]) as Number,
            )
        },
        "mxw" to {
                // mxw and sw append i_ when their final function is omitted; the third parameter
                // is the property path passed to maxWhere or sumWhere.
                lookups, _, p ->
            val params = p.addDefaults(4, QJsonDefaults.id)
            require(params.size == 4)
            queries.maxWhere(
                toEventIdentifier(lookups, params[0]),
                toQuery(lookups, params[1]) as (PropertyObject<P>?) -> Boolean,
                toPropertyIdentifier(lookups, params[2]),
                toQuery(lookups, params[3]) as (Any?) -> Boolean,
            )
        },
        "sw" to {
                lookups, _, p ->
            val params = p.addDefaults(4, QJsonDefaults.id)
            require(params.size == 4)
            queries.sumWhere(
                toEventIdentifier(lookups, params[0]),
                toQuery(lookups, params[1]) as (PropertyObject<P>?) -> Boolean,
                toPropertyIdentifier(lookups, params[2]),
                toQuery(lookups, params[3]) as (Number) -> Any,
            )
        },
        "ltn" to {
                // The fourth parameter defaults to the integer 1, which toQuery turns into 1.0.
                lookups, _, p ->
            val params = p.addDefaults(4, QJsonPrimitive.QLong(1))
            require(params.size == 4)
            queries.lastN(
                toQuery(lookups, params[0]) as Query<Any, P>,
                toEventIdentifier(lookups, params[1]),
                toQuery(lookups, params[2]) as Number,
                toQuery(lookups, params[3]) as Number,
            )
        },
        "ftn" to { lookups, _, p ->
            require(p.size == 3)
            // ftn has no defaults and takes three parameters, one fewer than ltn.
            queries.firstN(
                toQuery(lookups, p[0]) as Query<Any, P>,
                toEventIdentifier(lookups, p[1]),
                toQuery(lookups, p[2]) as Number,
            )
        },
        "acq" to {
                // Combinators convert their nested queries recursively, and each operand must come
                // out as a Query for the cast to succeed.
                lookups, _, p ->
            require(p.size == 2)
            queries.andQuery(
                toQuery(lookups, p[0]) as Query<Any, P>,
                toQuery(lookups, p[1]) as Query<Any, P>,
            )
        },
        "ocq" to {
                lookups, _, p ->
            require(p.size == 2)
            queries.orQuery(
                toQuery(lookups, p[0]) as Query<Any, P>,
                toQuery(lookups, p[1]) as Query<Any, P>,
            )
        },
        "scq" to {
                lookups, _, p ->
            require(p.size == 3)
            queries.sumQuery(
                toQuery(lookups, p[0]) as Query<Any, P>,
                toQuery(lookups, p[1]) as Query<Any, P>,
                toQuery(lookups, p[2]) as (Number) -> Any,
            )
        },
        "fm" to {
                lookups, _, p ->
            require(p.size == 2)
            // Here the mapping function comes before the query.
            queries.mapQuery(
                toQuery(lookups, p[0]) as (Boolean) -> Any,
                toQuery(lookups, p[1]) as Query<Any, P>,
            )
        },
        "ifp" to { lookups, _, p ->
            require(p.size == 1)
            // Party and model queries take plain strings through toQuery, so they must be inline
            // string nodes; an integer would become a Double and fail the String cast.
            queries.firstPartyQuery(toQuery(lookups, p[0]) as String)
        },
        "itp" to {
                lookups, _, p ->
            require(p.size == 4)
            queries.thirdPartyQuery(
                toQuery(lookups, p[0]) as String,
                toQuery(lookups, p[1]) as String,
                toQuery(lookups, p[2]) as Boolean,
                toQuery(lookups, p[3]) as String,
            )
        },
        "isp" to {
                lookups, _, p ->
            require(p.size == 4)
            queries.secondPartyQuery(
                toQuery(lookups, p[0]) as String,
                toQuery(lookups, p[1]) as String,
                toQuery(lookups, p[2]) as Boolean,
                toQuery(lookups, p[3]) as String,
            )
        },
        "lm" to {
                lookups, _, p ->
            require(p.size == 2)
            // lm takes a string and a predicate over a nullable Double.
            queries.lookalikeModelQuery(
                toQuery(lookups, p[0]) as String,
                toQuery(lookups, p[1]) as (Double?) -> Boolean,
            )
        },
    )

    /**
     * Looks up the handler and runs it. An unknown command throws IllegalArgumentException, and so
     * does a handler that returns null, since both reach the elvis branch; either way parse drops
     * the query.
     */
    private fun parseCommandWithParams(lookups: Lookups, cmd: String, params: List<QJson>): Any? {
        return commandToFunction[cmd]?.invoke(lookups, cmd, params)
            ?: throw IllegalArgumentException("Not implemented command \"$cmd\"")
    }

    // Pads missing trailing parameters up to expectedSize with the last entries of default
    private fun List<QJson>.addDefaults(expectedSize: Int, vararg default: QJson): List<QJson> = this + default.takeLast(
        expectedSize - size,
    )

    /**
     * Builds the as and os predicates from three parameters: a function reference naming a
     * command, a property path and an array of arguments. The command is invoked once per array
     * element with that element as its only parameter, so [FunctionRef e, path, ["a", "b"]] yields
     * e("a") and e("b"), which func combines for the given path.
     */
    private fun higherOrderPredicate(
        lookups: Lookups,
        params: List<QJson>,
        func: (List<String>, List<(P?) -> Boolean>) -> (PropertyObject<P>?) -> Boolean,
    ): (PropertyObject<P>?) -> Boolean {
        require(params.size == 3)
        with(params) {
            // The first parameter must be a bare function reference; a function call with its own
            // parameters fails this cast.
            val functionCommand = (this[0] as QJson.FunctionRef).command
            val lst = this[2] as QJson.QArray
            val lstF = lst.value.map {
                // Elements are passed unconverted, so the command sees the same node shape it
                // would get as a direct parameter.
                parseCommandWithParams(lookups, functionCommand, listOf(it))
            } as List<(P?) -> Boolean>
            val propertyPath = toPropertyIdentifier(lookups, this[1])
            return func(propertyPath, lstF)
        }
    }

    /**
     * Function references that addDefaults appends; the handler's toQuery call then turns them
     * into the i_ and t predicates.
     */
    private object QJsonDefaults {
        val id = QJson.FunctionRef("i_")
        val always = QJson.FunctionRef("t")
    }

    /**
     * Builds a fresh Lookups for this call, so the subexpression cache is shared by all queries in
     * the batch but not across calls. Each entry is converted and passed to makeQuery; an entry
     * that throws IllegalArgumentException is left out of the returned map. The parameter named
     * queries shadows the field, hence this.queries below.
     */
    fun parse(queries: QueryDefinitions): Map<String, ExternalQuery<P>> {
        val lookups = Lookups(
            literalsLookup = queries.literalsLookup,
            eventsLookup = queries.eventsLookup,
            propertiesLookup = queries.propertiesLookup,
            ahoCorasickLookup = queries.ahoCorasickLookup ?: emptyList(),
            subexpressionsLookup = queries.subexpressionsLookup?.let {
                // A definition without subexpressions gets an empty table and an empty cache.
                SubexpressionsLookup(
                    unparsed = it,
                    parsed = mutableMapOf(),
                )
            } ?: SubexpressionsLookup(
                unparsed = listOf(),
                parsed = mutableMapOf(),
            ),
        )
        return queries.queries.mapNotNull { (id, query) ->
            val parsedQuery = try {
                // The top-level node must produce a Query; the cast does not check the type
                // arguments.
                toQuery(lookups, query) as Query<Any, P>
            } catch (e: IllegalArgumentException) {
                // Callers see only the ids that parsed, and the cause of a failure is discarded.
                null
            }

            (parsedQuery?.let { id to this.queries.makeQuery(it) })
        }.toMap()
    }
}
