/*
 * Drives PipeInputStream, a fixed-size ring buffer, through PipeOutputStream, which writes into
 * it. Order is kept across the end of the buffer, and a full buffer drops its oldest bytes. Reads
 * return 0 instead of blocking when the buffer is empty, and -1 once the writer has closed and the
 * data is drained. The last test runs the writer and the reader on separate threads.
 */
package com.smile.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The PCM pipe: a bounded FIFO that never makes its reader wait.
 */
public class PipeStreamTest {

    private static byte[] seq(int from, int to) {
        byte[] b = new byte[to - from];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (from + i);
        return b;
    }

    private static byte[] read(PipeInputStream in, int len) {
        byte[] b = new byte[len];
        // Asserts that the whole length came back in one call.
        assertEquals(len, in.read(b, 0, len));
        return b;
    }

    @Test
    public void keepsOrderAcrossTheWrapAndDropsTheOldestOnOverflow() throws IOException {
        // Eight bytes of room, as the overflow steps below show.
        PipeInputStream in = new PipeInputStream(8, 4);
        PipeOutputStream out = new PipeOutputStream(in);
        out.write(seq(0, 6), 0, 6);
        assertArrayEquals(seq(0, 4), read(in, 4));
        // Bytes 4 and 5 are still buffered, so this write fills all 8 slots and wraps past the
        // end.
        out.write(seq(6, 12), 0, 6);
        assertArrayEquals(seq(4, 12), read(in, 8));
        out.write(seq(12, 18), 0, 6);
        // Twelve bytes go into 8 slots, so 12 to 15 are dropped and 16 to 23 remain.
        out.write(seq(18, 24), 0, 6);
        assertEquals(8, in.available());
        assertArrayEquals(seq(16, 24), read(in, 8));
        // A single write longer than the room keeps only its last 8 bytes, 2 to 9.
        out.write(seq(0, 10), 0, 10);
        assertArrayEquals(seq(2, 10), read(in, 8));
    }

    @Test
    public void readGivesZeroWhenEmptyAndMinusOneAfterTheWriterCloses() throws IOException {
        PipeInputStream in = new PipeInputStream(160, 80);
        PipeOutputStream out = new PipeOutputStream(in);
        byte[] b = new byte[160];
        assertEquals(0, in.read(b, 0, b.length));
        out.write(seq(0, 4), 0, 4);
        // reset discards what is buffered, so the next read finds nothing again.
        in.reset();
        assertEquals(0, in.read(b, 0, b.length));
        out.write(seq(0, 4), 0, 4);
        out.close();
        assertEquals(4, in.read(b, 0, b.length));
        // The end shows only after the 4 buffered bytes have been read.
        assertEquals(-1, in.read(b, 0, b.length));
        try {
            out.write(b, 0, 2);
            fail("a closed pipe took data");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aReaderOnAnotherThreadGetsEveryByteInOrder() throws Exception {
        // 1 MiB of room holds all 200000 bytes, so nothing is dropped even if the reader falls
        // behind.
        PipeInputStream in = new PipeInputStream(1 << 20, 320);
        PipeOutputStream out = new PipeOutputStream(in);
        byte[] all = new byte[200000];
        // Values depend on both i and i / 256, so a lost, repeated or reordered chunk shows in the
        // comparison.
        for (int i = 0; i < all.length; i++) all[i] = (byte) (i * 31 + i / 256);
        Thread writer = new Thread(() -> {
            try {
                for (int off = 0; off < all.length; off += 160) out.write(all, off, Math.min(160, all.length - off));
                out.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        // One spare byte, so the last read still asks for one byte and can get -1 instead of
        // making a zero-length read.
        byte[] got = new byte[all.length + 1];
        // The loop spins through zero results while the pipe is empty and stops only at -1.
        int n = 0, r;
        while ((r = in.read(got, n, Math.min(100, got.length - n))) != -1) n += r;
        writer.join();
        assertEquals(all.length, n);
        assertArrayEquals(all, Arrays.copyOf(got, n));
    }
}
