/*
 * Keeps a one-instance, file-backed map from registry numbers to operator page ids on the registry
 * site. ids scans the cached text file for the requested numbers. checkCached starts a background
 * download when the file is missing or more than a day old, and update replaces the file with
 * the downloaded text. The file itself is shared between readers and the updater.
 */
package agent.touroperator;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.io.Files;

import common.base.AppParams;
import common.web.WebClient;

import core.AbstractApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.Log;

/**
 * Локальный кэш соответствия реестровых номеров туроператоров
 * идентификаторам их страниц на сайте реестра.
 */
public enum TouroperatorRegistryIndex {
    SELF;

    private static File indexFile() {
        return new File(AppParams.dataDir(), "cache/touroperator-registry-index.txt");
    }

    /**
     * 
     * @param numbers реестровые номера туроператоров, для которых запрашиваются идентификаторы страниц на сайте реестра
     * @return контейнер номер - идентификатор; содержит только найденные номера.
     * Просмотр файла прекращается, как только встречен номер больше наибольшего из запрошенных.
     * При отсутствии файла индекса или пустом numbers будет возвращена "пустышка"
     */
    public Map<String, String> ids(Collection<String> numbers) {
        File indexFile = indexFile();
        if (!indexFile.exists() || numbers.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> res = Maps.newHashMapWithExpectedSize(numbers.size());
        // The largest requested number by natural String order. The scan stops at the first
        // non-requested line number above it.
        String max = Ordering.natural().sortedCopy(numbers).get(numbers.size() - 1);
        try {
            Iterable<String> number_id = Files.readLines(indexFile, Charsets.UTF_8);
            Iterator<String> num_id;
            String num, id;
            Splitter splitter = Splitter.onPattern(" (?=[^ ]*$)");
            // Each line is split at its last space, since a number holds a space itself ("РА 000651
            // 123"): the number stands before it and the id after it. Lines without a space are
            // skipped.
            for (String line : number_id) {
                num_id = splitter.split(line).iterator();
                if (num_id.hasNext()) {
                    num = num_id.next(); // the first is a number
                    if (num_id.hasNext()) {
                        id = num_id.next();
                        if (numbers.contains(num)) {
                            res.put(num, id);
                        } else if (num.compareTo(max) > 0) { // больше, чем последний номер из списка запроса
                            break;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // A read failure is logged, and the result so far, possibly empty, is still returned.
            Log.write(ex);
        }
        return res;
    }
    
    public void checkCached() {
        // 24*60*60*1000 = 86,400,000 ms, which is one day.
        if (!indexFile().exists() || (System.currentTimeMillis() - indexFile().lastModified()) > 24*60*60*1000) {
            updateInBackground();
        }
    }
    
    private void updateInBackground() {
        // Submitting and then calling shutdown lets the one queued task finish before the thread
        // ends, and the caller returns at once.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.submit(this::update);
        exec.shutdown();
    }

    private void update() {
        // In offline mode the existing file, if any, is kept unchanged.
        if (AbstractApplication.offlineMode) {
            return;
        }
        WebClient w = new WebClient(System.getProperty("touroperator.indexUrl",
                "https://updates.example/download/agent/touroperator-registry-index.txt"));
        w.compress();
        try {
            String data = w.getAndDisconnect();
            File indexFile = indexFile();
            // Creates the cache directory under the data dir before writing. The text goes to a
            // temporary file that then replaces the old one at once, so readers see a whole file.
            Files.createParentDirs(indexFile);
            File tmp = File.createTempFile("touroperator-registry-index", ".tmp", indexFile.getParentFile());
            Files.write(data, tmp, Charsets.UTF_8);
            java.nio.file.Files.move(tmp.toPath(), indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            Log.write(ex);
        }
    }    
}
