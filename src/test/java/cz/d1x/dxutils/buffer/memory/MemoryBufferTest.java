/*
 * Tests the in-memory buffer through its builder: default and chosen lock mode and name, per-key
 * value order, flushes started by a value that invokes flush, and full and single-key flushes. It
 * also covers keeping values when a flush fails or throws, remove and clear with and without
 * flushing, and which concurrent puts each flush lock mode holds back. Every strategy call is
 * recorded in flushed before the swappable outcome decides its answer.
 */
package cz.d1x.dxutils.buffer.memory;

import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.FlushLockMode;
import cz.d1x.dxutils.buffer.KeyFlushStrategy;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MemoryBufferTest {

	/**
	 * A value whose name ends with "!" invokes flush.
	 */
	record Value(String name) implements Bufferable {
		@Override
		public boolean invokesFlush() {
			return name.endsWith("!");
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Each strategy call appends "key=values" in call order; Value.toString gives the bare name,
	 * so entries read like "a=[a1, a2!]".
	 */
	private final List<String> flushed = new ArrayList<>();

	/**
	 * Not final so a test can swap in a strategy that fails, throws or puts while a flush runs.
	 */
	private KeyFlushStrategy<String, Value> outcome = (key, values) -> true;

	/**
	 * The call is recorded before outcome runs, so it shows up even when the outcome returns false
	 * or throws.
	 */
	private final MemoryBufferBuilder<String, Value> builder = new MemoryBufferBuilder<>((key, values) -> {
		flushed.add(key + "=" + values);
		return outcome.flushKey(key, values);
	});

	@Test
	void builderNeedsStrategyAndSetsLockModeAndName() {
		assertThrows(IllegalArgumentException.class, () -> new MemoryBufferBuilder<String, Value>(null));
		assertEquals(FlushLockMode.LOCK_BUFFER, builder.build().getLockMode());

		MemoryBuffer<String, Value> buffer = builder.withFlushLockMode(FlushLockMode.LOCK_KEY).withName("orders").build();
		assertEquals(FlushLockMode.LOCK_KEY, buffer.getLockMode());
		assertEquals("orders", buffer.toString());
	}

	@Test
	void putValuesAreKeptInOrderByKey() {
		MemoryBuffer<String, Value> buffer = builder.build();
		assertTrue(buffer.isClear());

		buffer.put("a", new Value("a1"), new Value("a2"));
		buffer.put("a", List.of(new Value("a3")));
		buffer.put("b", List.of(new Value("b1")));

		assertEquals(Set.of("a", "b"), buffer.keys());
		assertEquals(Map.of("a", 3, "b", 1), buffer.size());
		// Clearing the returned list leaves all three values in the buffer, so the test expects
		// valuesOf not to expose the buffer's own list.
		buffer.valuesOf("a").clear();
		assertEquals(List.of(new Value("a1"), new Value("a2"), new Value("a3")), buffer.valuesOf("a"));
		assertNull(buffer.valuesOf("c"));
		assertFalse(buffer.isClear());
		assertTrue(flushed.isEmpty());
	}

	@Test
	void putOfValueInvokingFlushFlushesOnlyItsKey() {
		MemoryBuffer<String, Value> buffer = builder.build();
		buffer.put("b", new Value("b1"));
		buffer.put("a", new Value("a1"), new Value("a2!"));

		// Only key a reaches the strategy, with every value up to and including the invoking a2!.
		// Key a then stays present with count 0, while b keeps its 1.
		assertEquals(List.of("a=[a1, a2!]"), flushed);
		assertEquals(Map.of("a", 0, "b", 1), buffer.size());
	}

	@Test
	void flushHandsValuesOnOnceAndKeepsThemWhenFlushFails() {
		MemoryBuffer<String, Value> buffer = builder.build();
		buffer.put("a", new Value("a1"));
		buffer.put("b", new Value("b1"));
		assertTrue(buffer.flush("a"));
		// flushed holds exactly one entry per key, so the full flush skips a, which is already
		// empty, and hands on only b.
		assertTrue(buffer.flush());
		assertEquals(List.of("a=[a1]", "b=[b1]"), flushed);
		assertTrue(buffer.isClear());

		buffer.put("a", new Value("a2"));
		// The strategy puts a3 while a2 is being flushed, then fails. The test expects a2 kept
		// with a3 appended after it, so a failed flush loses neither value.
		outcome = (key, values) -> {
			buffer.put(key, new Value("a3"));
			return false;
		};
		assertFalse(buffer.flush());
		assertEquals(List.of(new Value("a2"), new Value("a3")), buffer.valuesOf("a"));

		outcome = (key, values) -> {
			buffer.put(key, new Value("a4"));
			throw new IllegalStateException("store down");
		};
		// The strategy's exception reaches the caller, and a4, put during that flush, is kept
		// after a2 and a3.
		assertThrows(IllegalStateException.class, () -> buffer.flush("a"));
		assertEquals(List.of(new Value("a2"), new Value("a3"), new Value("a4")), buffer.valuesOf("a"));
	}

	@Test
	void removeAndClearDropKeysOnlyWhenFlushed() {
		MemoryBuffer<String, Value> buffer = builder.build();
		buffer.put("a", new Value("a1"));
		buffer.put("b", new Value("b1"));
		buffer.put("c", new Value("c1"));

		assertTrue(buffer.remove("a"));
		assertEquals(Set.of("b", "c"), buffer.keys());

		// Only b's flush fails, so clear reports false, drops a and c and keeps b with its value.
		// containsAll is used because the order of keys in clear is not fixed.
		outcome = (key, values) -> !key.equals("b");
		assertFalse(buffer.clear());
		assertEquals(Set.of("b"), buffer.keys());
		assertEquals(List.of(new Value("b1")), buffer.valuesOf("b"));
		assertTrue(flushed.containsAll(List.of("a=[a1]", "b=[b1]", "c=[c1]")));
	}

	@Test
	void removeWithoutFlushReturnsNonEmptyValuesAndNeverFlushes() {
		MemoryBuffer<String, Value> buffer = builder.build();
		buffer.put("a", new Value("a1"));
		buffer.put("b", new Value("b1"));
		buffer.put("c", new Value("c1!"));
		// c1! already flushed c on its put, so flushed is reset to check that the calls below
		// flush nothing.
		flushed.clear();

		// Absent key x gives no entry. c is missing from the clear result because its list is
		// empty after the invoking flush.
		assertEquals(Map.of("a", List.of(new Value("a1"))), buffer.removeWithoutFlush("a", "x"));
		assertEquals(Map.of("b", List.of(new Value("b1"))), buffer.clearWithoutFlush());
		assertTrue(buffer.isClear());
		assertTrue(flushed.isEmpty());
	}

	@Test
	void flushLockModeDecidesWhichPutsWaitForRunningFlush() throws Exception {
		// LOCK_BUFFER holds back puts to any key, LOCK_KEY only puts to the key being flushed, and
		// NO_LOCK none.
		assertPutsDuringFlush(FlushLockMode.LOCK_BUFFER, false, false);
		assertPutsDuringFlush(FlushLockMode.LOCK_KEY, true, false);
		assertPutsDuringFlush(FlushLockMode.NO_LOCK, true, true);
	}

	private void assertPutsDuringFlush(FlushLockMode mode, boolean otherKeyGoesOn, boolean sameKeyGoesOn) throws Exception {
		// Counted down once the strategy starts, so both puts are submitted while the flush of a
		// is held open.
		CountDownLatch flushing = new CountDownLatch(1);
		// Holds the strategy until completed; orTimeout fails it after 5 seconds so a put that
		// never returns cannot hang the test.
		CompletableFuture<Boolean> release = new CompletableFuture<Boolean>().orTimeout(5, SECONDS);
		MemoryBuffer<String, Value> buffer = new MemoryBufferBuilder<String, Value>((key, values) -> {
			flushing.countDown();
			return release.join();
		}).withFlushLockMode(mode).build();
		buffer.put("a", new Value("a1"));

		// Three threads let the flush and both puts run at once, so one blocked put cannot keep
		// the other from starting.
		ExecutorService executor = Executors.newFixedThreadPool(3);
		try {
			Future<Boolean> flush = executor.submit(() -> buffer.flush("a"));
			assertTrue(flushing.await(5, SECONDS));
			Future<?> otherKeyPut = executor.submit(() -> buffer.put("b", new Value("b1")));
			assertPutGoesOn(otherKeyGoesOn, otherKeyPut, mode);
			Future<?> sameKeyPut = executor.submit(() -> buffer.put("a", new Value("a2")));
			assertPutGoesOn(sameKeyGoesOn, sameKeyPut, mode);

			release.complete(true);
			assertTrue(flush.get(5, SECONDS));
			otherKeyPut.get(5, SECONDS);
			sameKeyPut.get(5, SECONDS);
			// a1 was flushed and a2 kept, so in every mode a counts 1 and b counts 1.
			assertEquals(Map.of("a", 1, "b", 1), buffer.size());
		} finally {
			// Releases the strategy if an assertion failed first; it has no effect once release is
			// already completed.
			release.complete(false);
			executor.shutdownNow();
		}
	}

	private static void assertPutGoesOn(boolean goesOn, Future<?> put, FlushLockMode mode) throws Exception {
		if (goesOn) {
			put.get(5, SECONDS);
		} else {
			// A put still pending after 200 ms is taken as held back by the running flush; the
			// message names the mode.
			assertThrows(TimeoutException.class, () -> put.get(200, MILLISECONDS), mode + " let a put through");
		}
	}

}
