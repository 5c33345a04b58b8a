package com.branefen.webview;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.branefen.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UrlCache {
    private Activity activity;
    private File rootDir;
    private Map<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();
    private static final String cachePrefix = "caweb_";

    static final long ONE_DAY = 24 * 60 * 60 * 1000;
    private static final long ONE_HOUR = 60 * 60 * 1000;
    private static final long ONE_MINUTE = 60 * 1000;
    private static final long ONE_SECOND = 1000;

    UrlCache(Activity activity) {
        this.activity = activity;
        rootDir = this.activity.getFilesDir();
    }

    public UrlCache(Activity activity, File rootDir) {
        this.activity = activity;
        this.rootDir = rootDir;
    }

    /**
     * Holds information about one cache entry
     */
    private static class CacheEntry {
        String url;
        String fileName;
        String mimeType;
        String encoding;
        long maxAgeMillis;

        private CacheEntry(String url, String fileName, String mimeType, String encoding, long maxAgeMillis) {
            this.url = url;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.maxAgeMillis = maxAgeMillis;
        }
    }

    public Set<String> getUrls() {
        return cacheEntries.keySet();
    }

    public void clear() {
        cacheEntries.clear();

        final File cache = new File(this.getCacheFolder());
        for (File file : cache.listFiles()) {
            Log.d(Constants.LOG_TAG, "Trying to delete file from cache: " + file.getName());
            if (file.isFile() && file.getName().startsWith(cachePrefix)) {
                if (file.delete()) {
                    Log.d(Constants.LOG_TAG, "Deleted file from cache: " + file.getName());
                } else {
                    Log.d(Constants.LOG_TAG, "Not deleted file from cache: " + file.getName());
                }
            } else {
                Log.d(Constants.LOG_TAG, "Not belongs to condition: " + file.getName());
            }
        }
    }

    /**
     * Register new resource to the cache
     *
     * @param url         – the url to intercept
     * @param fileName    – this is the file name being cached
     * @param mimeType    – the mime type to return to the web view
     * @param encoding    – the encoding to return to the web view
     * @param maxAgeMillis – the max age stored with the entry
     */
    void register(String url, String fileName, String mimeType, String encoding, long maxAgeMillis) {
        CacheEntry entry = new CacheEntry(url, fileName, mimeType, encoding, maxAgeMillis);
        cacheEntries.put(url, entry);
    }

    /**
     * Get the path to the cache folder
     */
    String getCacheFolder() {
        return rootDir.getPath() + File.separator;
    }

    /**
     * Get the cached file prefixed with our prefix
     *
     * @param fileName
     */
    String getCachedFileName(String fileName) {
        return cachePrefix + fileName;
    }

    /**
     * Get the path to the cached file when file is located in cache folder
     *
     * @param fileName
     */
    String getCachedFilePath(String fileName) {
        return getCacheFolder() + getCachedFileName(fileName);
    }

    File getCachedFile(String fileName) {
        return new File(getCachedFilePath(fileName));
    }

    /**
     * Here is the main method of the cache system.
     * It checks if the cache has the file
     * and returns the file reference so the WebViewClient can show it.
     * Otherwise it downloads the file.
     *
     * @param url – the url being requested
     * @return the cached response, or null if the url is not registered or loading failed
     */
    WebResourceResponse load(String url) {
        CacheEntry entry = cacheEntries.get(url);
        if (entry == null) {
            return null;
        }
        File cachedFile = getCachedFile(entry.fileName);
        if (cachedFile.exists()) {
            Log.d(Constants.LOG_TAG, "Loading from cache: " + url);
            try {
                return new WebResourceResponse(entry.mimeType, entry.encoding, new FileInputStream(cachedFile));
            }
            catch (FileNotFoundException e) {
                Log.d(Constants.LOG_TAG, "Error loading cached file: " + cachedFile.getPath() + " : " + e.getMessage(), e);
                return null;
            }
        } else {
            try {
                downloadAndStore(url, entry);
                return load(url);
            } catch (Exception e) {
                cachedFile.delete();
                Log.d(Constants.LOG_TAG, "Error reading file over network: " + cachedFile.getPath(), e);
                return null;
            }
        }
    }


    /**
     * Download the file and store it in the cache
     *
     * @param url
     * @param entry
     * @throws IOException
     */
    private void downloadAndStore(String url, CacheEntry entry) throws IOException {

            InputStream inputStream = new URL(url).openConnection().getInputStream();
            FileOutputStream outputStream = new FileOutputStream(getCachedFile(entry.fileName));

        try {
            int next = inputStream.read();
            while (next != -1) {
                outputStream.write(next);
                next = inputStream.read();
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }
}
