package com.welredor.queryengine.queries

/**
 * On duplicate keys the value from `with` wins, since it is put last.
 */
internal fun <T, U> Map<T, U>.merge(with: Map<T, U>): Map<T, U> {
    return buildMap {
        putAll(this@merge)
        putAll(with)
    }
}
