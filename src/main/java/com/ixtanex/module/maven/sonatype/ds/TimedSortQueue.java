/*
 * Keeps keyed Serializable values in insertion order and drains them in batches. When add brings
 * the count up to maxSize, the oldest batchSize entries are removed and printed to standard
 * output, and the entries that remain are written to queue.data under dataDir. The constructor
 * creates that directory and reloads the file, so saved entries survive a restart but printed
 * batches do not. add and shutdown take the write lock and size takes the read lock; processBatch
 * and saveToDisk rely on the caller already holding the write lock. Each saved line is
 * key|timestamp|Base64 of the Java-serialized value.
 */
package com.ixtanex.module.maven.sonatype.ds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TimedSortQueue<T extends Serializable> {
    private final int maxSize;
    private final int batchSize;
    private final Path dataDir;
    private final String gitRepoPath;
    /**
     * Oldest entry first; processBatch drains from this order and saveToDisk writes in it.
     */
    private final LinkedHashMap<String, QueueItem<T>> orderedQueue = new LinkedHashMap<>();
    /**
     * Mirrors the keys of orderedQueue with their timestamps; add uses it for the membership test,
     * and each removal from orderedQueue is paired with one here.
     */
    private final Map<String, Long> keyIndex = new ConcurrentHashMap<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private static final String DATA_FILE = "queue.data";
    private static final String TIMESTAMP_FORMAT = "yyyyMMdd.HHmmss.SSS";
    private static final String LINE_SEPARATOR = "\n";

    private final Base64.Encoder base64Encoder = Base64.getEncoder();
    private final Base64.Decoder base64Decoder = Base64.getDecoder();

    public TimedSortQueue(int maxSize, int batchSize, String dataDirPath, String gitRepoPath) throws IOException {
        this.maxSize = maxSize;
        this.batchSize = batchSize;
        this.dataDir = Paths.get(dataDirPath);
        this.gitRepoPath = gitRepoPath;
        Files.createDirectories(dataDir);
        // Loading runs without the lock; no other thread can reach the queue until the constructor
        // returns.
        loadFromDisk();
    }

    private static class QueueItem<T> implements Serializable {
        final String key;
        final T value;
        final long timestamp;

        QueueItem(String key, T value) {
            this.key = key;
            this.value = value;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public void add(String key, T value) {
        lock.writeLock().lock();
        try {
            // Putting an existing key into a LinkedHashMap again keeps its old position, so the
            // key is removed first; a re-added key thus moves to the newest end with a fresh
            // timestamp.
            if (keyIndex.containsKey(key)) {
                orderedQueue.remove(key);
                keyIndex.remove(key);
            }
            
            QueueItem<T> item = new QueueItem<>(key, value);
            orderedQueue.put(key, item);
            keyIndex.put(key, item.timestamp);
            
            // Example: with maxSize 5 and batchSize 2, the fifth distinct add removes the two
            // oldest entries and saves the remaining three. With batchSize 0 nothing is removed,
            // and every later add saves the file again.
            if (orderedQueue.size() >= maxSize) {
                processBatch();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void processBatch() {
        List<QueueItem<T>> batch = new ArrayList<>(batchSize);
        Iterator<Map.Entry<String, QueueItem<T>>> iterator = orderedQueue.entrySet().iterator();
        
        // Iterator.remove drops each entry from the head of the map while walking it; with fewer
        // than batchSize entries the batch is simply shorter.
        for (int i = 0; i < batchSize && iterator.hasNext(); i++) {
            Map.Entry<String, QueueItem<T>> entry = iterator.next();
            batch.add(entry.getValue());
            iterator.remove();
            keyIndex.remove(entry.getKey());
        }
        
        // 这里可以处理批量数据，输出到控制台
        System.out.println("批量输出： (" + batch.size() + " items):");
        for (QueueItem<T> item : batch) {
            System.out.println(item.key + " - " + item.value);
        }
        
        // Only the entries left after the batch are written, so the printed items are not in the
        // file.
        saveToDisk();
    }

    /**
     * Replaces the whole file each time. A value that cannot be serialized is printed and left out;
     * other IO errors are printed and swallowed, so the file may be left partly written.
     */
    private void saveToDisk() {
        Path dataFile = dataDir.resolve(DATA_FILE);
        
        try (BufferedWriter writer = Files.newBufferedWriter(dataFile, StandardCharsets.UTF_8)) {
            // 写入状态信息
            writer.write("# Queue state at: " + formatTimestamp(System.currentTimeMillis()));
            writer.write(LINE_SEPARATOR);
            // The count is read before the loop, so it includes items that later fail to serialize
            // and are left out.
            writer.write("# Total items: " + orderedQueue.size());
            writer.write(LINE_SEPARATOR);
            writer.write("# Format: key|timestamp|base64data");
            writer.write(LINE_SEPARATOR);
            
            // 写入数据项
            for (QueueItem<T> item : orderedQueue.values()) {
                String line;
                try {
                    line = serializeItem(item);
                } catch (IOException e) {
                    System.err.println("Failed to serialize item " + item.key + ": " + e.getMessage());
                    continue;
                }
                writer.write(line);
                writer.write(LINE_SEPARATOR);
            }
            
        } catch (IOException e) {
            System.err.println("Failed to save queue: " + e.getMessage());
        }
    }

    private String serializeItem(QueueItem<T> item) throws IOException {
        // 将对象序列化为字节数组
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(item.value);
        }
        
        // Read only after the try block has closed the ObjectOutputStream, which flushes its
        // buffered bytes into baos.
        byte[] serialized = baos.toByteArray();
        String encodedData = base64Encoder.encodeToString(serialized);
        
        // Base64 output has no '|', so only the key can add separators; a key containing '|'
        // splits wrongly on load, its timestamp part fails to parse, and that line is skipped.
        return item.key + "|" + item.timestamp + "|" + encodedData;
    }

    private void loadFromDisk() {
        System.out.println("从文件系统加载数据！");
        Path dataFile = dataDir.resolve(DATA_FILE);
        if (!Files.exists(dataFile)) {
            System.out.println("No existing queue file found. Starting with empty queue.");
            return;
        }
        System.out.println("Found queue file: " + dataFile.toAbsolutePath());
        
        try (BufferedReader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            String line;
            int lineNum = 0;
            int loadedItems = 0;
            
            // Each bad line is reported and skipped rather than ending the load; an empty line
            // splits into one part and counts as invalid format.
            while ((line = reader.readLine()) != null) {
                lineNum++;
                
                // 跳过注释行
                if (line.startsWith("#")) {
                    continue;
                }
                
                String[] parts = line.split("\\|", 3);
                if (parts.length != 3) {
                    System.err.println("Invalid format at line " + lineNum + ": " + line);
                    continue;
                }
                
                String key = parts[0];
                long timestamp;
                try {
                    timestamp = Long.parseLong(parts[1]);
                } catch (NumberFormatException e) {
                    System.err.println("Invalid timestamp at line " + lineNum + ": " + parts[1]);
                    continue;
                }
                
                String encodedData = parts[2];
                
                // 反序列化
                T value;
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(base64Decoder.decode(encodedData)))) {
                    value = (T) ois.readObject();
                } catch (ClassNotFoundException | IOException | IllegalArgumentException e) {
                    System.err.println("Failed to deserialize item at line " + lineNum + ": " + e.getMessage());
                    continue;
                }
                
                QueueItem<T> item = new QueueItem<>(key, value);
                // A key that appears twice in the file keeps its first position with the later
                // value. Loading never calls processBatch, even when the file holds maxSize or
                // more entries.
                orderedQueue.put(key, item);
                keyIndex.put(key, timestamp);
                loadedItems++;
            }
            
            System.out.println("Loaded " + loadedItems + " items from disk");
            
        } catch (IOException e) {
            System.err.println("Failed to load queue: " + e.getMessage());
        }
    }

    private String formatTimestamp(long timestamp) {
        // A new SimpleDateFormat on each call, so no formatter instance is shared between threads;
        // it uses the default time zone.
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date(timestamp));
    }

    public int size() {
        lock.readLock().lock();
        try {
            return orderedQueue.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Writes the current contents under the write lock.
     */
    public void shutdown() {
        // Persists adds made since the last batch, since only processBatch and shutdown call
        // saveToDisk.
        lock.writeLock().lock();
        try {
            saveToDisk();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
