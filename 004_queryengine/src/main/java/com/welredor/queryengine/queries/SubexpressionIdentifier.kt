package com.welredor.queryengine.queries

/**
 * A parsed subexpression shared by every query that refers to it, with its index in
 * subexpressionsLookup.
 */
class SubexpressionIdentifier(val expr: Any, val index: Int)
