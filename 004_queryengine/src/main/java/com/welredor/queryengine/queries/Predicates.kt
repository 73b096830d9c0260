/*
 * Builds predicate closures that a query engine applies to property values of the generic type P:
 * plain values, nested properties, arrays, timestamps and strings. Every comparison first converts
 * values through the PropertyType held in prop, which supplies number, string, time, boolean and
 * object views plus array length and indexing. Most methods come in pairs: plain ones take a raw P
 * and resolve paths with getProperty, while the underscore ones take a PropertyObject and call its
 * getProperty_. A closure is built once and can then be run on many values, and combinators such
 * as andList, orList and not compose closures. A missing or unconvertible value usually makes a
 * predicate false, with the exceptions noted below.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.PropertyType
import com.welredor.queryengine.interpreter.QJson.QJsonPrimitive

/**
 * Holds no mutable state beyond the prop it was built with, so closures it returns depend only on
 * their arguments and on prop.
 */
@Suppress("TooGenericExceptionThrown", "DangerousCharacters", "RedundantVisibilityModifier")
public class Predicates<P : Any>(private val prop: PropertyType<P>) {
  /**
   * Kotlin Number values convert directly without consulting prop, so an Int 3 becomes 3.0, while
   * any other non-null value is handed to prop.asNumber and may come back null.
   */
  internal fun asNumber(value: P?): Double? =
    when (value) {
      is Number -> value.toDouble()
      null -> null
      else -> prop.asNumber(value)
    }

  /**
   * Null short-circuits, so prop is only ever asked to convert non-null values.
   */
  internal fun asString(value: P?): String? = value?.let { prop.asString(value) }

  private fun asTime(value: P?): Long? = value?.let { prop.asTime(value) }

  internal fun asBoolean(value: P?): Boolean? = value?.let { prop.asBoolean(value) }

  /**
   * A value that already is a PropertyObject is reused by an unchecked cast, and only other values
   * are converted through prop.
   */
  @Suppress("unchecked_cast")
  private fun asPropertyObject(value: P): PropertyObject<P>? =
    value as? PropertyObject<P> ?: prop.asPropertyObject(value)

  /**
   * PropertyObject values resolve the path themselves and other non-null values go through prop; a
   * null value gives null without any lookup.
   */
  private fun getProperty(value: P?, path: List<String>): P? =
    if (value is PropertyObject<*>) {
      @Suppress("unchecked_cast")
      (value as PropertyObject<P>).getProperty(path)
    } else {
      value?.let {
        prop.getProperty(it, path)
      }
    }

  // An empty array is tested by handing null to the predicate
  internal fun arrayExists(value: P, f: (P?) -> Boolean): Boolean {
    // A value that is not an array (null length) gives false even when f would accept null.
    val length = prop.arrayLength(value) ?: return false
    if (length == 0) {
      return f(null)
    } else {
      for (i in 0 until length) {
        // Elements may be null and are passed to f as they are; for [1, 2] with f testing for 2,
        // the loop returns true at i = 1.
        val x = prop.arrayIndex(value, i)
        if (f(x)) {
          return true
        }
      }
    }
    return false
  }

  /**
   * Returns null when value is not an array, otherwise the non-null elements passing f in their
   * original order, so an empty array gives an empty list.
   */
  internal fun arrayFilter(value: P, f: (P) -> Boolean): List<P>? {
    val length = prop.arrayLength(value) ?: return null
    val output = ArrayList<P>(length)
    for (i in 0 until length) {
      val o = prop.arrayIndex(value, i)
      // Null elements are dropped before f runs, which is why f can take a non-null P.
      if (o != null && f(o)) {
        output.add(o)
      }
    }
    return output
  }

  public val notBooleanId: (Boolean) -> Boolean = { !it }

  public fun <T> id(): (T) -> T = { it }

  public fun <T> always(): (T) -> Boolean = { true }

  // shortCircuit true gives "any", false gives "all"
  private fun <T> boolLoop(fs: List<(T) -> Boolean>, shortCircuit: Boolean): (T) -> Boolean {
    // The list is walked on each call of the closure; with an empty list, andList yields true and
    // orList yields false.
    return { boolLoopRun(fs, shortCircuit, it) }
  }

  public fun <T> orList(fs: List<(T) -> Boolean>): (T) -> Boolean = boolLoop(fs, true)

  public fun <T> andList(fs: List<(T) -> Boolean>): (T) -> Boolean = boolLoop(fs, false)

  public fun <T> not(f: (T) -> Boolean): (T) -> Boolean = { !f(it) }

  /**
   * Compares through the converters, so a QLong 3 matches a property stored as 3.0; a value that
   * fails to convert becomes null and never equals a non-null literal, and QNull matches only a
   * raw null.
   */
  public fun isEqual(n: QJsonPrimitive): (P?) -> Boolean = { p ->
    when (n) {
      is QJsonPrimitive.QString -> asString(p) == n.value
      is QJsonPrimitive.QDouble -> asNumber(p) == n.value
      is QJsonPrimitive.QLong -> asNumber(p) == n.value.toDouble()
      is QJsonPrimitive.QBoolean -> asBoolean(p) == n.value
      is QJsonPrimitive.QNull -> p == null
    }
  }

  /**
   * A value that fails to convert counts as not equal to any non-null literal.
   */
  public fun isNotEqual(n: QJsonPrimitive): (P?) -> Boolean = { p ->
    when (n) {
      is QJsonPrimitive.QString -> asString(p) != n.value
      is QJsonPrimitive.QDouble -> asNumber(p) != n.value
      is QJsonPrimitive.QLong -> asNumber(p) != n.value.toDouble()
      is QJsonPrimitive.QBoolean -> asBoolean(p) != n.value
      is QJsonPrimitive.QNull -> p != null
    }
  }

  /**
   * A null or non-numeric value gives false, and so does NaN, since every comparison with NaN is
   * false.
   */
  public fun isGreater(n: Double): (P?) -> Boolean = { asNumber(it)?.let { it > n } ?: false }

  public fun isGreaterEqual(n: Double): (P?) -> Boolean = { asNumber(it)?.let { it >= n } ?: false }

  public fun isLess(n: Double): (P?) -> Boolean = { asNumber(it)?.let { it < n } ?: false }

  public fun isLessEqual(n: Double): (P?) -> Boolean = { asNumber(it)?.let { it <= n } ?: false }

  /**
   * For a null value the elvis branch compares null with the non-null r, so isEqualLitRef gives
   * false and isNotEqualLitRef gives true.
   */
  public fun isEqualLitRef(r: String): (P?) -> Boolean = { it?.let { asString(it) == r } ?: (it == r) }

  public fun isNotEqualLitRef(r: String): (P?) -> Boolean = { it?.let { asString(it) != r } ?: (it != r) }

  /**
   * The property is looked up once and shared by all predicates; a null object passes null to each
   * of them, and an empty predicate list gives true.
   */
  public fun allPredicates(propertyPath: List<String>, predicates: List<(P?) -> Boolean>): (PropertyObject<P>?) -> Boolean = { o ->
    val value = o?.getProperty_(propertyPath)
    predicates.all { it(value) }
  }

  /**
   * An empty predicate list gives false; a null object passes null to each predicate.
   */
  public fun anyPredicate(propertyPath: List<String>, predicates: List<(P?) -> Boolean>): (PropertyObject<P>?) -> Boolean = { o ->
    val value = o?.getProperty_(propertyPath)
    predicates.any { it(value) }
  }

  /**
   * The else branch is reached only for a null n, and it throws when the closure runs, not when it
   * is built.
   */
  public fun propertyEqual(propertyPath: List<String>, n: QJsonPrimitive?): (P?) -> Boolean =
    { e: P? ->
      val po = getProperty(e, propertyPath)
      when (n) {
        is QJsonPrimitive.QString -> asString(po) == n.value
        is QJsonPrimitive.QDouble -> asNumber(po) == n.value
        is QJsonPrimitive.QLong -> asNumber(po) == n.value.toDouble()
        is QJsonPrimitive.QBoolean -> asBoolean(po) == n.value
        is QJsonPrimitive.QNull -> po == null
        else -> throw IllegalArgumentException("invalid property type when comparing properties [$n]")
      }
    }

  /**
   * Because this only negates propertyEqual, a null n also throws at evaluation time here.
   */
  public fun propertyNotEqual(propertyPath: List<String>, n: QJsonPrimitive?): (P?) -> Boolean = not(propertyEqual(propertyPath, n))

  /**
   * A missing property gives false without calling block.
   */
  private fun evaluatePropertyPredicate(propertyPath: List<String>, block: (P?) -> Boolean): (P?) -> Boolean = { e ->
    getProperty(e, propertyPath)?.let { block(it) } ?: false
  }

  private fun evaluatePropertyNumberPredicate(propertyPath: List<String>, n: Number, block: (Double, Double) -> Boolean): (P?) -> Boolean =
    { e ->
      getProperty(e, propertyPath)?.let {
        // A property that cannot be read as a number gives false; a property holding Int 12
        // compared with n = 10L becomes 12.0 > 10.0 and is true.
        val n0 = asNumber(it) ?: return@let false
        block(n0, n.toDouble())
      } ?: false
    }

  public fun propertyGreater(propertyPath: List<String>, n: Number): (P?) -> Boolean =
    evaluatePropertyNumberPredicate(propertyPath, n) { p0, p1 -> p0 > p1 }

  public fun propertyGreaterEqual(propertyPath: List<String>, n: Number): (P?) -> Boolean =
    evaluatePropertyNumberPredicate(propertyPath, n) { p0, p1 -> p0 >= p1 }

  public fun propertyLess(propertyPath: List<String>, n: Number): (P?) -> Boolean =
    evaluatePropertyNumberPredicate(propertyPath, n) { p0, p1 -> p0 < p1 }

  public fun propertyLessEqual(propertyPath: List<String>, n: Number): (P?) -> Boolean =
    evaluatePropertyNumberPredicate(propertyPath, n) { p0, p1 -> p0 <= p1 }

  /**
   * Matching uses String.contains with its default case-sensitive comparison.
   */
  public fun propertySubString(propertyPath: List<String>, sub: String): (P?) -> Boolean =
    evaluatePropertyPredicate(propertyPath, isSubstring(sub))

  /**
   * Unlike isEqualLitRef, a missing property gives false for both this predicate and its NotEqual
   * counterpart, because evaluatePropertyPredicate never runs the block on null.
   */
  public fun propertyEqualLitRef(propertyPath: List<String>, r: String): (P?) -> Boolean =
    evaluatePropertyPredicate(propertyPath) { asString(it) == r }

  public fun propertyNotEqualLitRef(propertyPath: List<String>, r: String): (P?) -> Boolean =
    evaluatePropertyPredicate(propertyPath) { asString(it) != r }

  /**
   * Unlike propertyEqual, a null object yields a null po here, so QNull matches missing objects as
   * well as missing properties.
   */
  public fun propertyEqual_(propertyPath: List<String>, n: QJsonPrimitive?): (PropertyObject<P>?) -> Boolean = { o ->
    val po = o?.getProperty_(propertyPath)
    when (n) {
      is QJsonPrimitive.QString -> asString(po) == n.value
      is QJsonPrimitive.QDouble -> asNumber(po) == n.value
      is QJsonPrimitive.QLong -> asNumber(po) == n.value.toDouble()
      is QJsonPrimitive.QBoolean -> asBoolean(po) == n.value
      is QJsonPrimitive.QNull -> po == null
      else -> throw IllegalArgumentException("invalid property type when comparing properties [$n]")
    }
  }

  public fun propertyNotEqual_(propertyPath: List<String>, n: QJsonPrimitive?): (PropertyObject<P>?) -> Boolean =
    not(propertyEqual_(propertyPath, n))

  private fun evaluatePropertyNumberPredicate_(
    propertyPath: List<String>,
    n: Number,
    block: (Double, Double) -> Boolean
  ): (PropertyObject<P>?) -> Boolean = { o ->
    o?.getProperty_(propertyPath)?.let {
      val n0 = asNumber(it) ?: return@let false
      block(n0, n.toDouble())
    } ?: false
  }

  public fun propertyGreater_(propertyPath: List<String>, n: Number): (PropertyObject<P>?) -> Boolean =
    evaluatePropertyNumberPredicate_(propertyPath, n) { p0, p1 -> p0 > p1 }

  public fun propertyGreaterEqual_(propertyPath: List<String>, n: Number): (PropertyObject<P>?) -> Boolean =
    evaluatePropertyNumberPredicate_(propertyPath, n) { p0, p1 -> p0 >= p1 }

  public fun propertyLess_(propertyPath: List<String>, n: Number): (PropertyObject<P>?) -> Boolean =
    evaluatePropertyNumberPredicate_(propertyPath, n) { p0, p1 -> p0 < p1 }

  public fun propertyLessEqual_(propertyPath: List<String>, n: Number): (PropertyObject<P>?) -> Boolean =
    evaluatePropertyNumberPredicate_(propertyPath, n) { p0, p1 -> p0 <= p1 }

  /**
   * A missing or unconvertible property gives false.
   */
  public fun propertySubString_(propertyPath: List<String>, sub: String): (PropertyObject<P>?) -> Boolean = {
    asString(it?.getProperty_(propertyPath))?.contains(sub) ?: false
  }

  public fun propertyEqualLitRef_(propertyPath: List<String>, r: String): (PropertyObject<P>?) -> Boolean = {
    asString(it?.getProperty_(propertyPath)) == r
  }

  /**
   * A missing property makes asString return null, and null != r holds, so this predicate is true
   * for missing properties, unlike propertyNotEqualLitRef.
   */
  public fun propertyNotEqualLitRef_(propertyPath: List<String>, r: String): (PropertyObject<P>?) -> Boolean = {
    asString(it?.getProperty_(propertyPath)) != r
  }

  public fun propertyContains_(propertyPath: List<String>, n: QJsonPrimitive): (PropertyObject<P>?) -> Boolean {
    // The comparison is chosen once when the predicate is built; since arrayFilter drops null
    // elements, the QNull case never finds a match.
    val compare: (P?) -> Boolean = when (n) {
      is QJsonPrimitive.QString -> { p -> asString(p) == n.value }
      is QJsonPrimitive.QDouble -> { p -> asNumber(p) == n.value }
      is QJsonPrimitive.QLong -> { p -> asNumber(p) == n.value.toDouble() }
      is QJsonPrimitive.QBoolean -> { p -> asBoolean(p) == n.value }
      is QJsonPrimitive.QNull -> { p -> p == null }
    }
    return { o ->
      o?.getProperty_(propertyPath)
        ?.let {
          // A property that is not an array makes arrayFilter return null, and null != null is
          // false, so the result is false.
          arrayFilter(it, compare)
            ?.firstOrNull() != null
        } ?: false
    }
  }

  public fun propertyContainsLitRef_(propertyPath: List<String>, literal: String): (PropertyObject<P>?) -> Boolean = { o ->
    o?.getProperty_(propertyPath)
      ?.let {
        // Each element is compared as a string against the literal; null elements are dropped by
        // arrayFilter before comparing.
        arrayFilter(
          it,
          isEqualLitRef(literal)
        )
          ?.firstOrNull() != null
      } ?: false
  }

  public fun isSubstring(sub: String): (P?) -> Boolean = {
    asString(it)?.contains(sub) ?: false
  }

  public fun <T> arrayContains(t: T): (P?) -> Boolean {
    // The type of t is checked when the predicate is built, so an unsupported type throws at once;
    // an empty array hands null to compare, which never matches a non-null t.
    val compare: (P?) -> Boolean = when (t) {
      is String -> { p -> asString(p) == t }
      is Number -> { p -> asNumber(p) == t.toDouble() }
      is Boolean -> { p -> asBoolean(p) == t }
      else -> throw IllegalArgumentException("invalid property type $t")
    }
    return { it: P? -> it != null && arrayExists(it, compare) }
  }

  public fun arrayContains_(propertyPath: List<String>, n: QJsonPrimitive): (P?) -> Boolean {
    // QNull is rejected here at build time, before any value is tested.
    val compare: (P?) -> Boolean = when (n) {
      is QJsonPrimitive.QString -> { p -> asString(p) == n.value }
      is QJsonPrimitive.QDouble -> { p -> asNumber(p) == n.value }
      is QJsonPrimitive.QLong -> { p -> asNumber(p) == n.value.toDouble() }
      is QJsonPrimitive.QBoolean -> { p -> asBoolean(p) == n.value }
      is QJsonPrimitive.QNull -> throw IllegalArgumentException("invalid property type when comparing properties [$n]")
    }
    return {
      // A missing path gives false, and a non-array property also gives false through arrayExists.
      val o = getProperty(it, propertyPath)
      o != null && arrayExists(o, compare)
    }
  }

  public fun arrayContainsLitRef_(propertyPath: List<String>, literal: String): (P?) -> Boolean = {
    val o = getProperty(it, propertyPath)
    o != null && arrayExists(o) { p -> asString(p) == literal }
  }

  public fun arrayContainsLitRef(value: String): (P?) -> Boolean = { it != null && arrayExists(it) { p -> asString(p) == value } }

  /**
   * Returns null for non-arrays; null elements and elements that prop cannot turn into an object
   * are skipped, not passed to f.
   */
  internal fun arrayObjectFilter(value: P, f: (PropertyObject<P>) -> Boolean): List<PropertyObject<P>>? {
    val length = prop.arrayLength(value) ?: return null
    val result = ArrayList<PropertyObject<P>>(length)
    for (i in 0 until length) {
      val o = prop.arrayIndex(value, i)
      if (o != null) {
        val obj = asPropertyObject(o)
        if (obj != null && f(obj)) {
          result.add(obj)
        }
      }
    }
    return result
  }

  // Folds the numbers at path q of the objects in the array at path p that pass f
  private fun <V> arrayFunction(p: List<String>, q: List<String>, k: (Double) -> V, f: (PropertyObject<P>) -> Boolean, r: (Double, Double) -> Double, i: Double): (PropertyObject<P>?) -> V =
    { o ->
      val items = o?.getProperty_(p)?.let { arrayObjectFilter(it, f) } ?: emptyList()
      var acc = i
      for (item in items) {
        // Items whose q value is not numeric are skipped and leave the accumulator unchanged, so
        // with no usable items k receives the initial value i.
        val value = asNumber(item.getProperty_(q))
        if (value != null) {
          acc = r(acc, value)
        }
      }
      k(acc)
    }

  /**
   * Prices 2 and 3.5 give 0.0 + 2 + 3.5 = 5.5; an empty or missing array gives 0.0.
   */
  public fun <V> arraySum(
    p: List<String>,
    q: List<String>,
    k: (Double) -> V,
    f: (PropertyObject<P>) -> Boolean = always()
  ): (PropertyObject<P>?) -> V = arrayFunction(p, q, k, f, { acc: Double, value: Double -> acc + value }, 0.0)

  /**
   * An empty or missing array gives the initial 1.0.
   */
  public fun <V> arrayProduct(
    p: List<String>,
    q: List<String>,
    k: (Double) -> V,
    f: (PropertyObject<P>) -> Boolean = always()
  ): (PropertyObject<P>?) -> V = arrayFunction(p, q, k, f, { acc: Double, value: Double -> acc * value }, 1.0)

  /**
   * With no numeric items k receives positive infinity.
   */
  public fun <V> arrayMin(
    p: List<String>,
    q: List<String>,
    k: (Double) -> V,
    f: (PropertyObject<P>) -> Boolean = always()
  ): (PropertyObject<P>?) -> V =
    arrayFunction(p, q, k, f, { acc: Double, value: Double -> acc.coerceAtMost(value) }, Double.POSITIVE_INFINITY)

  /**
   * With no numeric items k receives negative infinity.
   */
  public fun <V> arrayMax(
    p: List<String>,
    q: List<String>,
    k: (Double) -> V,
    f: (PropertyObject<P>) -> Boolean = always()
  ): (PropertyObject<P>?) -> V =
    arrayFunction(p, q, k, f, { acc: Double, value: Double -> acc.coerceAtLeast(value) }, Double.NEGATIVE_INFINITY)

  public fun <V> arrayMean(
    p: List<String>,
    q: List<String>,
    k: (Double) -> V,
    f: (PropertyObject<P>) -> Boolean = always()
  ): (PropertyObject<P>?) -> V = { o ->
    val items = o?.getProperty_(p)?.let { arrayObjectFilter(it, f) } ?: emptyList()
    var sum = 0.0
    var count = 0
    for (item in items) {
      // Only numeric values count toward both sum and count; values 2 and 4 give 6.0 / 2 = 3.0,
      // while no numeric values give 0.0 / 0 = NaN.
      val value = asNumber(item.getProperty_(q))
      if (value != null) {
        sum += value
        count++
      }
    }
    k(sum / count)
  }

  /**
   * True when some non-null element passing f also satisfies c; a missing or non-array property
   * gives false.
   */
  public fun arrayUnion(
    p: List<String>,
    c: (P?) -> Boolean,
    f: (P?) -> Boolean = always()
  ): (P?) -> Boolean = { it -> getProperty(it, p)?.let { boolLoopFiltered(it, c, f, true) } ?: false }

  /**
   * True when every non-null element passing f satisfies c, so an empty array or one with no
   * element passing f gives true, but a missing or non-array property gives false.
   */
  public fun arrayIntersection(
    p: List<String>,
    c: (P?) -> Boolean,
    f: (P?) -> Boolean = always()
  ): (P?) -> Boolean = { it -> getProperty(it, p)?.let { boolLoopFiltered(it, c, f, false) } ?: false }

  /**
   * Counts non-null elements passing f; a missing or non-array property counts as 0.
   */
  public fun <U> arrayLength(
    p: List<String>,
    k: (Int) -> U,
    f: (P?) -> Boolean = always()
  ): (PropertyObject<P>?) -> U =
    { o -> k(o?.getProperty_(p)?.let { arrayFilter(it, f) }?.size ?: 0) }

  // Only elements passing pred take part; shortCircuit true gives "any", false gives "all"
  private fun boolLoopFiltered(
    p: P,
    filt: (P?) -> Boolean,
    pred: (P?) -> Boolean,
    shortCircuit: Boolean
  ): Boolean {
    val length = prop.arrayLength(p) ?: return false
    for (i in 0 until length) {
      val x = prop.arrayIndex(p, i)
      // Null elements and elements failing pred are skipped, so they never decide the result.
      if (x != null && pred(x) && filt(x) == shortCircuit) {
        return shortCircuit
      }
    }
    return !shortCircuit
  }

  /**
   * Both bounds are exclusive, so isBetween(10, 20) accepts 11 but not 10 or 20.
   */
  private fun <A : Comparable<A>> isBetween(a: A, b: A): (A) -> Boolean = { n -> n > a && n < b }

  private val timePath: List<String> = listOf("time")

  /**
   * Always reads the fixed time path; a null value or a missing time gives null.
   */
  private fun eventTime(po: P?): Long? = asTime(po?.let { getProperty(it, timePath) })

  private fun eventTime_(ps: List<String>, po: P?): Long? = asTime(po?.let { getProperty(it, ps) })

  /**
   * Bounds are truncated by toLong, so a = 10.9 and b = 20 accept times 11 through 19.
   */
  public fun timeBetween(a: Number, b: Number): (P?) -> Boolean =
    { p -> eventTime(p)?.let { isBetween(a.toLong(), b.toLong())(it) } ?: false }

  public fun timeEqual(a: Number): (P?) -> Boolean = { p ->
    eventTime(p)?.let { it == a.toLong() } ?: false
  }

  /**
   * A missing time gives false here, not true, unlike the underscore comparisons below.
   */
  public fun timeNotEqual(a: Number): (P?) -> Boolean = { p ->
    eventTime(p)?.let { it != a.toLong() } ?: false
  }

  public fun timeGreater(a: Number): (P?) -> Boolean = { p ->
    eventTime(p)?.let { it > a.toLong() } ?: false
  }

  public fun timeGreaterEqual(a: Number): (P?) -> Boolean = { p ->
    eventTime(p)?.let { it >= a.toLong() } ?: false
  }

  public fun timeLess(a: Number): (P?) -> Boolean = { p ->
    eventTime(p)?.let { it < a.toLong() } ?: false
  }

  public fun timeLessEqual(a: Number): (P?) -> Boolean = { p ->
    eventTime(p)?.let { it <= a.toLong() } ?: false
  }

  /**
   * Unlike the ordering comparisons below, a missing time is not treated as zero here and gives
   * false.
   */
  public fun timeEqual_(ps: List<String>, a: Number): (P?) -> Boolean = { p ->
    eventTime_(ps, p)?.let { it == a.toLong() } ?: false
  }

  public fun timeNotEqual_(ps: List<String>, a: Number): (P?) -> Boolean = { p ->
    eventTime_(ps, p)?.let { it != a.toLong() } ?: false
  }

  // A missing time counts as zero
  public fun timeGreater_(ps: List<String>, a: Number): (P?) -> Boolean = { p ->
    eventTime_(ps, p)?.let { it > a.toLong() } ?: (a.toLong() < 0L)
  }

  /**
   * With a = 0 a missing time counts as 0 >= 0 and is true.
   */
  public fun timeGreaterEqual_(ps: List<String>, a: Number): (P?) -> Boolean = { p ->
    eventTime_(ps, p)?.let { it >= a.toLong() } ?: (a.toLong() <= 0L)
  }

  /**
   * With a = 5 a missing time counts as 0 < 5 and is true.
   */
  public fun timeLess_(ps: List<String>, a: Number): (P?) -> Boolean = { p ->
    eventTime_(ps, p)?.let { it < a.toLong() } ?: (a.toLong() > 0L)
  }

  public fun timeLessEqual_(ps: List<String>, a: Number): (P?) -> Boolean = { p ->
    eventTime_(ps, p)?.let { it <= a.toLong() } ?: (a.toLong() >= 0L)
  }

  /**
   * Walks an automaton over the lowercased input: sources[state] lists the characters with
   * transitions, targets[state][index] gives the next state, suArray gives suffix links and
   * teArray marks terminal states.
   */
  public fun ahoCorasickSearch(fsm: FSMIdentifier, str: String): Boolean {
    val sources = fsm.sources
    val targets = fsm.targets
    val suArray = fsm.suArray
    val teArray = fsm.teArray

    if (sources.isEmpty()) {
      // An automaton with no states matches every string.
      return true
    } else {
      var state = 0
      // Kotlin's lowercase uses the invariant locale, so matching does not depend on the device
      // locale.
      val inputString = str.lowercase()
      for (c in inputString) {
        var index = sources[state].indexOf(c)
        // follow suffix links until a transition on c exists or the root is reached
        while (state > 0 && index == -1) {
          state = suArray[state]
          index = sources[state].indexOf(c)
        }
        // If even the root has no transition on c, state stays at the root and the next character
        // starts from there.
        if (index != -1) {
          state = targets[state][index]
          // Returns as soon as the state reached is marked terminal, without reading the rest of
          // the input.
          if (teArray[state]) {
            return true
          }
        }
      }
      return false
    }
  }

  public fun propertyAhoCorasickSearch(ps: List<String>, fsm: FSMIdentifier): (P?) -> Boolean =
    { p ->
      val o = getProperty(p, ps)
      if (o != null) {
        // A property that cannot be read as a string gives false.
        asString(o)?.let { ahoCorasickSearch(fsm, it) } ?: false
      } else {
        false
      }
    }

  public fun propertyAhoCorasickSearch_(ps: List<String>, fsm: FSMIdentifier): (PropertyObject<P>?) -> Boolean =
    { o ->
      o?.getProperty_(ps)?.let { asString(it)?.let { s -> ahoCorasickSearch(fsm, s) } } ?: false
    }

  /**
   * The stored expression is cast without a check, so it must be a closure that accepts P?;
   * otherwise the failure appears only when it is called.
   */
  @Suppress("UNCHECKED_CAST")
  public fun ref(cse: SubexpressionIdentifier): (P?) -> Boolean = cse.expr as (P?) -> Boolean
}

/**
 * Stops at the first result equal to shortCircuit; with true and results [false, true] it returns
 * true at the second. Null or non-Boolean results never stop the loop, and an empty list returns
 * !shortCircuit.
 */
internal fun <T> boolLoopRun(fs: List<(T) -> Any?>, shortCircuit: Boolean, x: T): Boolean {
  fs.forEach {
    if (it(x) == shortCircuit) {
      return shortCircuit
    }
  }
  return !shortCircuit
}
