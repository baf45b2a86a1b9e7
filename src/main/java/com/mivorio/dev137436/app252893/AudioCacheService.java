/*
 * Runs an Android service that fronts a key-value store of audio entries keyed by URL. Every
 * CacheStore call goes to a replaceable store object, and each entry change is sent out as a
 * STATUS_CHANGE broadcast and to one optional listener. Downloading, saving the store to a file
 * and loading it back are each handed to another service through startService. Their outcomes
 * return as broadcasts, caught by three inner receivers that onCreate registers and onDestroy
 * removes. Those receivers update entry policies, clear the saving or loading state and
 * re-broadcast results under this service's own actions. Switching cache files goes through
 * requestCache: the current file is saved first, and the next one is loaded only after the saver
 * reports back.
 */
package com.mivorio.dev137436.app252893;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Stays empty until the loader reports LOADED. requestCache reads it to decide whether a save
     * must come before a load, and onDestroy saves to it; saveCache ignores an empty name, so
     * nothing is saved if no file was ever loaded.
     */
    private String loadedFilename = "";
    /**
     * Set when a save job is started and cleared when the saver reports any outcome or the service
     * is destroyed.
     */
    private boolean saving;
    /**
     * Name of the outstanding save. saveCache uses it to skip a second request for the same file,
     * and the saver receiver ignores results for any other name. It is null until onCreate sets it
     * to an empty string.
     */
    private String savingFilename;
    private String loadingFilename;
    private boolean loading;
    /**
     * File to load once the current save finishes. It is set only by requestCache when a different
     * file is already loaded.
     */
    private String pendingFilename = "";

    /**
     * Replaced by the store unparceled from each LOADED broadcast and set to null in onDestroy.
     * After that, the accessors below fall back to neutral values.
     */
    private CacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheSaverReceiver saveReceiver;
    private AudioCacheLoaderReceiver loadReceiver;
    private final Handler handler = new Handler();

    /**
     * A single slot, so setListener replaces any earlier listener instead of adding one.
     */
    private CacheListener statusListener;

    public AudioCacheService() {}
    
	@Override
	public IBinder onBind(Intent intent) {
		// The binder wraps this instance, so bound clients call the public methods directly rather
		// than sending intents.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
	}

    @Override
    public void onCreate() {
        // The identity check against the shared default map makes sure that instance never
        // receives this service's listener; a fresh map is used instead.
        if(null == cache || AudioCacheMap.DEFAULT_CACHE == cache) {
            cache = new AudioCacheMap();
        }
        // Each change goes out as a broadcast first and then to statusListener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onEntryChanged(String uri, CacheItem.CachePolicy status) {
                broadcastStatusChange(uri, status);
                if(null != statusListener) {
                    statusListener.onEntryChanged(uri, status);
                }
            }
        });

        if(null == downloadReceiver) {
            // The filter lists the downloader's four outcome actions, all handled by
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if(null != downloadReceiver) {
                registerAppReceiver(downloadReceiver, filter);
            }
        }

        // The saving state is reset together with registration, so a new service instance never
        // starts out believing a save is in progress.
        if(null == saveReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app252893.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252893.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saveReceiver = new AudioCacheSaverReceiver();
            if(null != saveReceiver) {
                registerAppReceiver(saveReceiver, filter);
                saving = false;
                savingFilename = "";
            }
        }

        if(null == loadReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app252893.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252893.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loadReceiver = new AudioCacheLoaderReceiver();
            if(null != loadReceiver) {
                registerAppReceiver(loadReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Context.RECEIVER_NOT_EXPORTED exists from API 33. It stops other apps from delivering
        // broadcasts to these receivers, and older releases fall back to the two-argument
        // overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before cache is set to null, so outcome broadcasts that arrive
        // afterwards cannot reach a receiver that reads the store.
        if(null != downloadReceiver) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if(null != saveReceiver) {
            unregisterReceiver(saveReceiver);
            saveReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if(null != loadReceiver) {
            unregisterReceiver(loadReceiver);
            loadReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // savingFilename was just reset to empty, so the duplicate check in saveCache cannot block
        // this final save. It must run while cache is still set, because saveCache returns early
        // on a null store.
        saveCache(loadedFilename);

        if(null != cache) {
            // Detaching the listener stops later changes in the old store from producing
            // broadcasts for a destroyed service.
            cache.setListener((CacheListener)null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running. The other actions read their
        // extras, and SAVE_CACHE and LOAD_CACHE fall back to the default file name when FILENAME
        // is missing or empty.
        if(action.equals("com.mivorio.dev137436.app252893.AudioCache.action.START")) {
            // Nothing to do
        } else if(action.equals("com.mivorio.dev137436.app252893.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
            if(null != filename && filename.length() > 0) {
                saveCache(filename);
            } else {
                saveCache("com.mivorio.dev137436.app252893_cache.dat");
            }
        } else if(action.equals("com.mivorio.dev137436.app252893.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
            if(null != filename && filename.length() > 0) {
                loadCache(filename);
            } else {
                loadCache("com.mivorio.dev137436.app252893_cache.dat");
            }
        } else if(action.equals("com.mivorio.dev137436.app252893.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if(action.equals("com.mivorio.dev137436.app252893.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the cache key. OVERWRITE and AUTOPLAY default to false when absent.
            download(intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev137436.app252893.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", false));
        } else if(action.equals("com.mivorio.dev137436.app252893.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI"));
        }
        // START_NOT_STICKY means that, if the process is killed, the service comes back only when
        // a new start command is sent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final CacheItem get(String string) {
        // Every accessor below tolerates a missing store after onDestroy and returns a neutral
        // value: an empty item, empty strings, false, -1 or CacheItem.CachePolicy.NONE.
        return null != cache ? cache.get(string) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return null != cache ? cache.getDirectory() : "";
    }

    @Override
    public final void putInt(String key, int value) {
        if(null != cache) {
            cache.putInt(key, value);
        }
    }

    @Override
    public final void putIntWithPolicy(String key, int value, CacheItem.CachePolicy policy) {
        if(null != cache) {
            cache.putIntWithPolicy(key, value, policy);
        }
    }

    @Override
    public final void putItem(String key, CacheItem.CachePolicy policy) {
        if(null != cache) {
            cache.putItem(key, policy);
        }
    }

    @Override
    public final void putString(String key, String value) {
        if(null != cache) {
            cache.putString(key, value);
        }
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        if(null != cache) {
            cache.putBoolean(key, value);
        }
    }

    @Override
    public final boolean hasKey(String key) {
        return null != cache && cache.hasKey(key);
    }

    @Override
    public final boolean removeEntry(String key) {
        return null != cache && cache.removeEntry(key);
    }

    @Override
    public final int getInt(String key) {
        return null != cache ? cache.getInt(key) : -1;
    }

    @Override
    public final CacheItem.CachePolicy getPolicy(String key) {
        return null != cache ? cache.getPolicy(key) : CacheItem.CachePolicy.NONE;
    }

    @Override
    public final String getString(String key) {
        return null != cache ? cache.getString(key) : "";
    }

    @Override
    public final String getFilePath(String key) {
        return null != cache ? cache.getFilePath(key) : "";
    }

    @Override
    public final String getUrl(String key) {
        return null != cache ? cache.getUrl(key) : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        // The store itself keeps the forwarding listener set in onCreate or on LOADED. Changes
        // therefore still produce broadcasts and also reach this listener.
        statusListener = listener;
    }

    /**
     * Returns true when it either sent ALREADY_IN_CACHE or started a download. It returns false
     * for a null store, a null or empty key, or disabled caching; for example, download(url,
     * false, true) with an existing file only marks the entry READY and broadcasts with AUTOPLAY
     * true.
     */
    public final boolean download(final String filename, boolean overwrite, boolean autoPlay) {
        if(null == cache) { return false; }
        if(null == filename) { return false; }
        if(filename.length() <= 0) { return false; }

        // Already cached and not overwriting
        if(!overwrite && cache.hasKey(filename)) {
            // The entry's string value holds the local file path; the download branch below stores
            // it there.
            String audioFile = cache.getString(filename);
            if(new File(audioFile).exists()) {
                // File exists; set cache entry to READY
                cache.putItem(filename, CacheItem.CachePolicy.READY);

                Intent alreadyInCache = new Intent();
                alreadyInCache.setAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCache.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", filename);
                alreadyInCache.putExtra("com.mivorio.dev137436.app252893.extra.TO_PATH", audioFile);
                alreadyInCache.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", autoPlay);
                sendBroadcast(alreadyInCache);
                return true;
            }
        }

        // This check comes after the cached-file branch, so files already on disk are still
        // reported while caching is disabled.
        if(!CacheSettings.isEnabled()) {
            return false;
        }

        // Queue the entry
        cache.putItem(filename, CacheItem.CachePolicy.QUEUED);

        // Make sure the cache directory exists
        File cacheDirectory = new File(cache.getDirectory());
        // The result of mkdirs is not checked; it returns false when the directory already exists.
        cacheDirectory.mkdirs();

        // The value from getUrl becomes the entry's string and is then sent as TO_PATH, so it
        // serves as the download destination.
        String path = cache.getUrl(filename);
        cache.putString(filename, path);

        // Start the download task
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.TO_PATH", cache.getString(filename));
        intent.putExtra("com.mivorio.dev137436.app252893.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", autoPlay);
        // OVERWRITE is always false here. The method's overwrite argument only decides whether the
        // already-cached branch above is skipped.
        intent.putExtra("com.mivorio.dev137436.app252893.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev137436.app252893.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(intent);
        return true;
    }

    /**
     * Turns each downloader outcome into a policy on the matching entry. Outcomes for a null,
     * empty or unknown URI are ignored, so entries removed in the meantime are not brought back.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is a separate if rather than part of the chain below. The action strings
            // differ, though, so at most one branch runs.
            if("com.mivorio.dev137436.app252893.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if(null == fromUri || fromUri.length() <= 0 || !cache.hasKey(fromUri)) { return; }
                String toPath = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.TO_PATH");
                cache.putItem(fromUri, CacheItem.CachePolicy.DOWNLOADING);
                broadcastStatusUpdate(fromUri, toPath, "com.mivorio.dev137436.app252893.AudioCache.broadcast.DOWNLOADING");
            }
            if("com.mivorio.dev137436.app252893.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if(null == fromUri || fromUri.length() <= 0 || !cache.hasKey(fromUri)) { return; }
                String toPath = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.TO_PATH");
                // The boolean flag marks the entry as downloaded; deleteCachedFile sets it back to
                // false.
                cache.putBoolean(fromUri, true);
                cache.putItem(fromUri, CacheItem.CachePolicy.DOWNLOADED);

                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", false);
                // AUTOPLAY is passed through from the downloader, so a listener can start playback
                // once the file has arrived.
                broadcastStatusUpdate(fromUri, toPath, "com.mivorio.dev137436.app252893.AudioCache.broadcast.DOWNLOADED", autoPlay);
            } else if("com.mivorio.dev137436.app252893.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if(null == fromUri || fromUri.length() <= 0 || !cache.hasKey(fromUri)) { return; }
                cache.putItem(fromUri, CacheItem.CachePolicy.CANCELLED);
            } else if("com.mivorio.dev137436.app252893.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if(null == fromUri || fromUri.length() <= 0 || !cache.hasKey(fromUri)) { return; }
                cache.putItem(fromUri, CacheItem.CachePolicy.ERROR);

                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.ERROR_MESSAGE");
                // Without a message, the generic error is sent, with an empty FILE extra and no
                // ERROR_MESSAGE.
                if(null == errorMessage || errorMessage.length() <= 0) {
                    broadcastError();
                } else {
                    broadcastError(fromUri, errorMessage);
                }
            }
        }
    }

    /** Whether a downloaded copy of the URL is on disk. */
    public final boolean isCached(String key) {
        // Uses the service's own accessors, so it returns false after onDestroy instead of reading
        // a null store.
        return hasKey(key) && new File(getFilePath(key)).exists();
    }

    /**
     * Only a DOWNLOADING entry makes it send the downloader's CANCEL action. QUEUED and every
     * other policy return without doing anything, and the downloader's CANCELLED broadcast later
     * sets the entry to CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if(null == cache || null == fromUri || fromUri.length() <= 0) { return; }

        CacheItem.CachePolicy policy = cache.getPolicy(fromUri);
        if(policy == CacheItem.CachePolicy.QUEUED) {
            // Queued entries are left as they are
        } else if(policy == CacheItem.CachePolicy.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev137436.app252893.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }
    
    /**
     * Returns true when there is nothing to delete (empty path or missing file) or when a
     * background delete has started, whose result comes later through the callback. It returns
     * false for a null store, an empty key, disabled caching or an unknown key.
     */
    public final boolean deleteCachedFile(final String _filename) {
        if(null == cache) { return false; }
        if(null == _filename || _filename.length() <= 0) { return false; }

        if(!CacheSettings.isEnabled()) {
            return false;
        }

        if(!cache.hasKey(_filename)) {
            return false;
        }

        final String filename = _filename;
        final String path = cache.getString(filename);

        if(null == path) { return true; }
        if(path.length() <= 0) { return true; }

        // A file that is already gone is treated as deleted: the entry is reset to READY and not
        // downloaded, but no DELETED broadcast is sent.
        if(!new File(path).exists()) {
            cache.putBoolean(filename, false);
            cache.putItem(filename, CacheItem.CachePolicy.READY);
            return true;
        }

        // Perform the delete in the background
        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if(success) {
                    cache.putBoolean(filename, false);
                    cache.putItem(filename, CacheItem.CachePolicy.READY);
                    broadcastDeleted(filename, path);
                } else {
                    // The message is built from a string resource formatted with the path that
                    // could not be deleted.
                    String errorMessage = getString(R.string.unable_to_delete_file, path);
                    broadcastError(filename, errorMessage);
                }
            }
        });
        fileDeleteTask.execute(path);
        return true;
    }

    /**
     * This overload adds AUTOPLAY and is used for DOWNLOADED. The three-argument form below is
     * used for DOWNLOADING.
     */
    private void broadcastStatusUpdate(String audioFile, String audioPath, String action, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", audioFile);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.TO_PATH", audioPath);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastStatusUpdate(String audioFile, String audioPath, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", audioFile);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.TO_PATH", audioPath);
        sendBroadcast(intent);
    }

    private void broadcastDeleted(String audioFile, String audioPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", audioFile);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.TO_PATH", audioPath);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name goes in FILENAME, whereas the error broadcasts put it in FILE.
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FILENAME", filename);
        sendBroadcast(intent);        
    }

    final void broadcastError() {
        // An empty FILE extra is sent when no specific file is known, for example after a failed
        // save or load.
        broadcastError("");
    }
    
    final void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FILE", file);
        sendBroadcast(intent);        
    }

    private void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Ignores an empty name, a null store and a repeat of the save already in progress. A
     * different name replaces savingFilename, so results for the earlier save are then ignored by
     * the receiver.
     */
    final void saveCache(String filename) {
        if(null == filename || filename.length() <= 0 || null == cache || filename.equals(savingFilename)) { return; }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast works because every store assigned in this class is an AudioCacheMap.
        intent.putExtra("com.mivorio.dev137436.app252893.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FILENAME", filename);
        saving = true;
        savingFilename = filename;
        startService(intent);
    }

    /**
     * Guards mirror saveCache: a second request for the file already loading is dropped.
     */
    final void loadCache(String filename) {
        if(null == filename || filename.length() <= 0 || null == cache || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FILENAME", filename);
        loading = true;
        loadingFilename = filename;
        startService(intent);
        // Clearing a matching pending name keeps the saver receiver from loading the same file
        // again.
        if(filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * For example, with a.dat loaded, requesting b.dat sets pending to b.dat and saves a.dat; the
     * SAVED result for a.dat then loads b.dat. If nothing is loaded yet, the file is loaded at
     * once, and requesting the loaded file only clears any pending name.
     */
    public final void requestCache(String filename) {
        if(filename.length() <= 0) { return; }

        if(null == loadedFilename || loadedFilename.length() == 0) {
            loadCache(filename);
        } else if(!filename.equals(loadedFilename)) {
            pendingFilename = filename;
            saveCache(loadedFilename);
        } else {
            pendingFilename = "";
        }
    }

    /**
     * All three outcomes clear the saving state and go on to load any pending file, so a failed or
     * cancelled save still switches files.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev137436.app252893.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
                // A result whose name differs from savingFilename belongs to a superseded save and
                // is dropped.
                if(null != filename && filename.equals(savingFilename)) {
                    broadcastCacheSaved(filename);
                    saving = false;
                    savingFilename = "";
                    if(null != pendingFilename && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.mivorio.dev137436.app252893.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
                if(null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if(null != pendingFilename && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.mivorio.dev137436.app252893.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
                if(null != filename && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if(null != pendingFilename && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED replaces the store and loadedFilename. A cancelled or failed load leaves the
     * current store in place and clears only the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev137436.app252893.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
                if(null != filename && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // Set the cache to the loaded cache;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app252893.extra.AUDIO_CACHE");
                    if(filename.equals(pendingFilename)) { pendingFilename = ""; }
                    // Hook up the listener for events
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onEntryChanged(String filename, CacheItem.CachePolicy status) {
                            broadcastStatusChange(filename, status);
                            if(null != statusListener) {
                                statusListener.onEntryChanged(filename, status);
                            }
                        }
                    });
                    broadcastCacheLoaded(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if("com.mivorio.dev137436.app252893.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
                if(null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if("com.mivorio.dev137436.app252893.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
                if(null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * The status is sent by enum name, so receivers must compare with CacheItem.CachePolicy names as strings.
     */
    final void broadcastStatusChange(String audioFile, CacheItem.CachePolicy status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FILE", audioFile);
        sendBroadcast(intent);
    }

    /**
     * Sent only after the saver confirms the file that was being saved, and before the next
     * pending load is started.
     */
    final void broadcastCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sent after the new store and its listener are in place, so receivers that query the service
     * at once read the loaded entries.
     */
    final void broadcastCacheLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252893.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
