/*
 * Static factories that wrap a new, empty ArrayList, LinkedList, HashSet, TreeSet, HashMap or
 * TreeMap in the matching Locked subclass. The no-argument forms use the wrapper's one-argument
 * constructor. The forms taking a Lock pass it to the two-argument constructor, and fall back to
 * the one-argument form when the Lock is null.
 */
package cz.d1x.dxutils.lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;

public class LockedCollections {

	public static <E> LockedList<E> newArrayList() {
		return new LockedList<>(new ArrayList<>());
	}

	public static <E> LockedList<E> newLinkedList() {
		return new LockedList<>(new LinkedList<>());
	}

	public static <E> LockedSet<E> newHashSet() {
		return new LockedSet<>(new HashSet<>());
	}

	/**
	 * Uses natural ordering, so elements must be Comparable or adding them throws
	 * ClassCastException.
	 */
	public static <E> LockedSet<E> newTreeSet() {
		return new LockedSet<>(new TreeSet<>());
	}

	public static <K, V> LockedMap<K, V> newHashMap() {
		return new LockedMap<>(new HashMap<>());
	}

	/**
	 * Keys must be Comparable under natural ordering, as with newTreeSet.
	 */
	public static <K, V> LockedMap<K, V> newTreeMap() {
		return new LockedMap<>(new TreeMap<>());
	}


	/**
	 * A null lock gives the same result as newArrayList(); the other Lock-taking factories below
	 * follow this same rule.
	 */
	public static <E> LockedList<E> newArrayList(Lock lock) {
		return lock != null ? new LockedList<>(lock, new ArrayList<>()) : new LockedList<>(new ArrayList<>());
	}

	public static <E> LockedList<E> newLinkedList(Lock lock) {
		return lock != null ? new LockedList<>(lock, new LinkedList<>()) : new LockedList<>(new LinkedList<>());
	}

	public static <E> LockedSet<E> newHashSet(Lock lock) {
		return lock != null ? new LockedSet<>(lock, new HashSet<>()) : new LockedSet<>(new HashSet<>());
	}

	public static <E> LockedSet<E> newTreeSet(Lock lock) {
		return lock != null ? new LockedSet<>(lock, new TreeSet<>()) : new LockedSet<>(new TreeSet<>());
	}

	public static <K, V> LockedMap<K, V> newHashMap(Lock lock) {
		return lock != null ? new LockedMap<>(lock, new HashMap<>()) : new LockedMap<>(new HashMap<>());
	}

	public static <K, V> LockedMap<K, V> newTreeMap(Lock lock) {
		return lock != null ? new LockedMap<>(lock, new TreeMap<>()) : new LockedMap<>(new TreeMap<>());
	}

}
