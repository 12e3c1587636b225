/*
 * Copies a collection's elements into an array, treating the reported size only as a starting
 * capacity and letting the iterator decide the real count. The first overload returns a new Object
 * array trimmed to the elements seen. The second fills the caller's typed array when it is large
 * enough, or otherwise allocates one of the same component type through reflection. Both grow the
 * array by about half when the iterator yields more than size promised, and trim it when the
 * iterator ends early.
 */
package app.collection

import java.util.Arrays

/**
 * One shared zero-length array returned for every empty result, so those calls allocate nothing.
 */
val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

fun Collection<*>.toArray(): Array<Any?> {
    val currentSize = this.size
    if (currentSize == 0) {
        return EMPTY_ARRAY
    }

    val iterator = this.iterator()
    // Size can be nonzero while the iterator is already exhausted, for example when the collection
    // changes concurrently; that case also returns the shared empty array.
    if (!iterator.hasNext()) {
        return EMPTY_ARRAY
    }

    var size = currentSize
    var result = arrayOfNulls<Any>(size)

    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }

            // The collection yielded more elements than it reported: grow by half
            val currentCapacity = result.size
            // Grows by roughly 1.5x: capacity 4 gives (12 + 1) ushr 1 = 6, and capacity 1 gives 2.
            // If the multiplication overflows, ushr keeps the value non-negative, but it can end
            // up no larger than the current capacity, which the check below catches.
            var newCapacity = (currentCapacity * 3 + 1) ushr 1
            if (newCapacity <= currentCapacity) {
                // Already at the cap, so the array cannot grow; otherwise the new size is clamped
                // to Int.MAX_VALUE - 2.
                if (currentCapacity >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newCapacity = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newCapacity)
        } else if (!iterator.hasNext()) {
            // The iterator ran out before the array was full; i is the real count used for the
            // trim below.
            size = i
            break
        }
    }

    return Arrays.copyOf(result, size)
}

fun <T> Collection<*>.toArray(array: Array<T?>): Array<T?> {
    val currentSize = this.size
    if (currentSize == 0) {
        // For an empty source, a null written at index 0 marks the caller's array as holding no
        // elements.
        if (array.size > 0) {
            array[0] = null
        }
        return array
    }

    val iterator = this.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) {
            array[0] = null
        }
        return array
    }

    var size = currentSize
    // The caller's array is reused in place only when the reported size fits in it.
    var result = if (size <= array.size) {
        array
    } else {
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T?>
    }

    var i = 0
    while (true) {
        result[i++] = iterator.next() as T?
        if (i >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }

            // The collection yielded more elements than it reported: grow by half
            val currentCapacity = result.size
            var newCapacity = (currentCapacity * 3 + 1) ushr 1
            if (newCapacity <= currentCapacity) {
                if (currentCapacity >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newCapacity = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newCapacity)
        } else if (!iterator.hasNext()) {
            size = i
            break
        }
    }

    // When filling the caller's array in place, mark the end with null
    if (result === array) {
        // This branch is reached only through the break, which happens while i < result.size, so
        // index size is in bounds. Example: a 5-slot array with 3 elements gets null at index 3,
        // and index 4 is left as it was.
        result[size] = null
        return result
    }

    // The array was allocated or grown here, so it is trimmed to exactly the elements copied.
    return result.copyOf(size)
}
