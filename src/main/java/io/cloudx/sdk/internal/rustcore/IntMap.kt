/*
 * Stores Int keys in a power-of-two table where a null value slot marks an empty slot, so lookup,
 * insert and delete all probe linearly from mix(key) masked to the table size. set grows the table
 * before load would pass 3/4, which always leaves at least one null slot, so the probe loops in
 * find and set end. remove shifts later entries of a run back instead of leaving markers, so find
 * can stop at the first null.
 */
package io.cloudx.sdk.internal.rustcore

/**
 * Open-addressed Int-keyed hash map: linear probing, a multiplicative key hash, capacity doubling
 * at 3/4 load, and keys and values in parallel arrays (no entry objects, no boxing of keys).
 *
 * Not thread-safe.
 */
internal class IntMap<V : Any>(initialCapacity: Int = 16) {
    private var keys = IntArray(tableSize(initialCapacity))
    private var vals = arrayOfNulls<Any>(keys.size)
    var size = 0
        private set

    private fun find(key: Int): Int {
        val mask = keys.size - 1
        var i = mix(key)
        while (true) {
            i = i and mask
            // V is non-null, so a null slot can only mean empty; reaching one ends the run without
            // a match.
            if (vals[i] == null) return -1
            if (keys[i] == key) return i
            i++
        }
    }

    private fun grow() {
        val oldKeys = keys
        val oldVals = vals
        keys = IntArray(oldKeys.size * 2)
        vals = arrayOfNulls(keys.size)
        // Reset because set counts each reinserted entry again.
        size = 0
        for (i in oldKeys.indices) {
            @Suppress("UNCHECKED_CAST")
            val v = oldVals[i] as? V ?: continue
            set(oldKeys[i], v)
        }
    }

    fun clear() {
        // Keys are left stale, which is harmless because only a null value marks a slot as empty.
        vals.fill(null)
        size = 0
    }

    fun containsKey(key: Int): Boolean = find(key) >= 0

    fun forEach(action: (Int, V) -> Unit) {
        for (i in keys.indices) {
            @Suppress("UNCHECKED_CAST")
            val v = vals[i] as? V ?: continue
            action(keys[i], v)
        }
    }

    operator fun get(key: Int): V? {
        val i = find(key)
        if (i < 0) return null
        @Suppress("UNCHECKED_CAST")
        return vals[i] as V
    }

    /** Backward-shift deletion: no tombstones, probe chains stay dense. */
    fun remove(key: Int): V? {
        val i = find(key)
        if (i < 0) return null
        @Suppress("UNCHECKED_CAST")
        val removed = vals[i] as V
        val mask = keys.size - 1
        var hole = i
        var j = i
        while (true) {
            j = (j + 1) and mask
            vals[j] ?: break
            val home = mix(keys[j]) and mask
            // The entry at j may fill the hole only if its home slot is not cyclically within
            // (hole, j]; moving it ahead of its home would hide it from find.
            val inCircularRun = if (hole <= j) (home in (hole + 1)..j) else (home in (hole + 1)..mask || home in 0..j)
            if (!inCircularRun) {
                keys[hole] = keys[j]
                vals[hole] = vals[j]
                hole = j
            }
        }
        // The hole ends at the last slot an entry was moved out of, and emptying it closes the
        // run.
        vals[hole] = null
        size--
        return removed
    }

    operator fun set(key: Int, value: V) {
        // Checked even when the key is already present; with 32 slots, inserting at size 23 passes
        // (96 > 96 is false) but at size 24 the table grows to 64.
        if ((size + 1) * 4 > keys.size * 3) grow()
        val mask = keys.size - 1
        var i = mix(key)
        while (true) {
            i = i and mask
            if (vals[i] == null) break
            if (keys[i] == key) {
                vals[i] = value
                return
            }
            i++
        }
        keys[i] = key
        vals[i] = value
        size++
    }

    /**
     * Values come back in slot order, not insertion order.
     */
    fun values(): List<V> {
        @Suppress("UNCHECKED_CAST")
        return vals.filterNotNull() as List<V>
    }

    private companion object {
        // Golden-ratio multiplicative hash with an xor-shift to fold the high bits down.
        fun mix(key: Int): Int {
            val h = key * 0x9E3779B9.toInt()
            return h xor (h ushr 16)
        }

        fun tableSize(minEntries: Int): Int {
            var s = 8
            // tableSize(16): 8*3 < 64 and 16*3 = 48 < 64, so the loop stops at 32 because 96 >=
            // 64.
            while (s * 3 < minEntries * 4) s *= 2
            return s
        }
    }
}
