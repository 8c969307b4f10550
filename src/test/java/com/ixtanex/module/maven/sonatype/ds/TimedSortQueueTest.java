/*
 * Exercises TimedSortQueue in a JUnit temporary directory. Each test checks what the queue holds,
 * what it prints to standard output when full, and what it writes to queue.data. Every queue is
 * built from a capacity, a batch size, the directory and a null fourth argument. The saved file is
 * read back through savedKeys.
 */
package com.ixtanex.module.maven.sonatype.ds;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimedSortQueueTest {
    @TempDir
    Path dir;

    /**
     * Keeps only the key column: header lines starting with # are dropped, and each other line is
     * cut at its first pipe.
     */
    private List<String> savedKeys() throws IOException {
        return Files.readAllLines(dir.resolve("queue.data")).stream()
                .filter(line -> !line.startsWith("#"))
                .map(line -> line.split("\\|")[0])
                .collect(Collectors.toList());
    }

    /** Runs the action and returns what it printed to System.out. */
    private static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush sends each println straight to the buffer. The finally block puts the real
        // stream back even when the action throws, so later output is not swallowed.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void fullQueuePrintsAndDropsItsOldestBatch() throws IOException {
        TimedSortQueue<String> queue = new TimedSortQueue<>(5, 2, dir.toString(), null);
        queue.add("a", "1");
        queue.add("b", "2");
        queue.add("c", "3");
        queue.add("d", "4");
        // Re-adding key a leaves the size at 4, so a duplicate key replaces its earlier entry
        // instead of adding a second one.
        queue.add("a", "5");
        assertEquals(4, queue.size());

        // With capacity 5 and batch 2, this fifth entry fills the queue. The two oldest entries, b
        // and c, are printed as key - value and dropped, leaving 4 + 1 - 2 = 3.
        String out = printed(() -> queue.add("e", "6"));
        assertTrue(out.contains("b - 2") && out.contains("c - 3"), out);
        assertEquals(3, queue.size());
        // The order d, a, e shows that the re-added a now sits after d, and that the file already
        // reflects the drop without a shutdown.
        assertEquals(Arrays.asList("d", "a", "e"), savedKeys());
    }

    @Test
    void newQueueRestoresWhatTheLastOneSaved() throws IOException {
        TimedSortQueue<String> first = new TimedSortQueue<>(5, 1, dir.toString(), null);
        first.add("x", "1");
        first.add("y", "2");
        first.shutdown();

        // This queue has capacity 2 and loads both entries saved by the first one. Its next add
        // therefore prints and drops the oldest entry, x, as one batch of 1.
        TimedSortQueue<String> second = new TimedSortQueue<>(2, 1, dir.toString(), null);
        assertEquals(2, second.size());
        String out = printed(() -> second.add("z", "3"));
        assertTrue(out.contains("x - 1"), out);
        assertEquals(Arrays.asList("y", "z"), savedKeys());
    }

    @Test
    void badLinesAreSkippedAndTheRestLoad() throws IOException {
        TimedSortQueue<String> first = new TimedSortQueue<>(5, 1, dir.toString(), null);
        first.add("good", "1");
        first.shutdown();
        List<String> lines = Files.readAllLines(dir.resolve("queue.data"));
        String good = lines.get(lines.size() - 1);
        // Expected to be skipped: the header, a line without separators, a non-numeric time, and
        // two records whose third field does not load. Only the real last line is left to be
        // restored.
        Files.write(dir.resolve("queue.data"), Arrays.asList(
                "# header", "no separators", "k1|not-a-time|AAAA", "k2|1|AAAA", "k3|1|A", good));

        TimedSortQueue<String> restored = new TimedSortQueue<>(5, 1, dir.toString(), null);
        assertEquals(1, restored.size());
        restored.shutdown();
        assertEquals(Arrays.asList("good"), savedKeys());
    }
}
