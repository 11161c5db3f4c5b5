/*
 * Checks that the LockedCollections holders keep what their writes add, with tree-backed holders
 * reading back in sorted order. It also checks that two holders sharing one Lock exclude each
 * other: a read on one waits while a write on the other runs and continues once that write ends,
 * even though the write throws.
 */
package cz.d1x.dxutils.lock;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LockedCollectionsTest {

	@Test
	void holdersKeepWhatIsWritten() {
		LockedList<String> list = LockedCollections.newArrayList();
		// Even with null passed as its lock, the holder's write and read work.
		LockedMap<String, Integer> map = LockedCollections.newHashMap(null);
		Lock lock = new Lock();
		LockedSet<String> set = LockedCollections.newTreeSet(lock);
		LockedMap<String, Integer> sortedMap = LockedCollections.newTreeMap(lock);

		list.write(l -> l.add("x"));
		map.write(m -> m.put("x", 1));
		set.write(s -> s.addAll(List.of("z", "y")));
		sortedMap.write(m -> m.putAll(Map.of("b", 2, "a", 1)));

		assertEquals(List.of("x"), list.readWithReturn(ArrayList::new));
		assertEquals(Map.of("x", 1), map.readWithReturn(TreeMap::new));
		// The tree set returns "z" and "y" sorted as y, z, and the tree map gives its keys as a,
		// b.
		assertEquals(List.of("y", "z"), set.readWithReturn(ArrayList::new));
		assertEquals(List.of("a", "b"), sortedMap.readWithReturn(m -> new ArrayList<>(m.keySet())));
	}

	@Test
	void readerWaitsWhileHolderSharingItsLockWritesUntilTheWriteEnds() throws Exception {
		Lock lock = new Lock();
		LockedList<String> list = LockedCollections.newLinkedList(lock);
		LockedSet<String> set = LockedCollections.newHashSet(lock);
		CountDownLatch writing = new CountDownLatch(1);
		// Keeps the write open until completed; orTimeout ends it after 5 seconds if the test
		// stalls.
		CompletableFuture<Void> release = new CompletableFuture<Void>().orTimeout(5, SECONDS);

		ExecutorService executor = Executors.newFixedThreadPool(2);
		try {
			Future<?> write = executor.submit(() -> list.write(l -> {
				writing.countDown();
				release.join();
				// Throwing after release checks that a failed write still gives up the shared
				// lock.
				throw new IllegalStateException("write failed");
			}));
			assertTrue(writing.await(5, SECONDS));
			Future<Set<String>> read = executor.submit(() -> set.readWithReturn(Set::copyOf));
			// The set's read is still waiting after 200 ms, so the list's write lock also blocks
			// reads through the shared Lock.
			assertThrows(TimeoutException.class, () -> read.get(200, MILLISECONDS));

			release.complete(null);
			assertEquals(Set.of(), read.get(5, SECONDS));
			// The pending read then gets the empty set, and the write's own exception comes back
			// wrapped in ExecutionException.
			assertThrows(ExecutionException.class, () -> write.get(5, SECONDS));
		} finally {
			release.complete(null);
			executor.shutdownNow();
		}
	}

}
