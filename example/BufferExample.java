/*
 * Builds a buffer named "example" whose flush strategy prints each key's values and reports
 * success. It then puts values under keys a and b and prints the name and sizes before and after a
 * full flush.
 */
import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.memory.MemoryBuffer;
import cz.d1x.dxutils.buffer.memory.MemoryBufferBuilder;

/**
 * Buffers values under two keys and prints what the flush strategy gets.
 */
public class BufferExample {

	record Message(String text, boolean invokesFlush) implements Bufferable {
		@Override
		public String toString() {
			return text;
		}
	}

	public static void main(String[] args) {
		MemoryBuffer<String, Message> buffer = new MemoryBufferBuilder<String, Message>((key, values) -> {
			System.out.println("flushed " + key + ": " + values);
			return true;
		}).withName("example").build();

		buffer.put("a", new Message("a1", false), new Message("a2", false));
		buffer.put("b", new Message("b1", false));
		// a3 invokes flush, so this put hands a's values a1, a2, a3 to the strategy at once; b
		// stays buffered until the explicit flush below.
		buffer.put("a", new Message("a3", true));
		System.out.println("before flush " + buffer + " holds " + buffer.size());
		buffer.flush();
		System.out.println("after flush " + buffer + " holds " + buffer.size());
	}

}
