/*
 * Stand-in for the support library's ArraySet (android.support.v4), which no registry reached here
 * serves: a plain working Set.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * Hash-backed, unlike the library's array-backed ArraySet.
 */
public final class ArraySet<E> extends HashSet<E> {
}
