/*
 * Holds four arrays exactly as given; the constructor neither copies nor checks them.
 */
package com.welredor.queryengine.queries

class FSMIdentifier(
    val sources: Array<CharArray>,
    val targets: Array<IntArray>,
    val suArray: IntArray,
    val teArray: BooleanArray
)
