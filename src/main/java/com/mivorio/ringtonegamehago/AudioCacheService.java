/*
 * A started and bound Android service keeps a map of cached audio entries for whichever cache file
 * is current, and does the slow work by starting helper services. FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater report back through local broadcasts to four inner
 * receivers registered in onCreate. Those receivers update the current map's item status, the
 * pending-download set and the active-download counter, then rebroadcast the outcome under this
 * service's own actions. A static registry holds maps by cache filename, because the saver and
 * loader intents carry only a name. While downloads run, the service stays in the foreground with
 * a progress notification. When the last download ends, it saves any unsaved changes and leaves
 * the foreground.
 */
package com.mivorio.ringtonegamehago;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests arrive as intent actions in onStartCommand or as direct AudioCacheApi calls from bound
 * clients, and both paths work on cacheMap. Nearly everything that sends a broadcast needs
 * broadcastManager, which is only set in onCreate.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Process-wide registry of maps by cache filename, shared by every instance of this service.
	 * It is created lazily by putCacheMap, so it stays null until the first map is published.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null or empty filename is ignored. A null map removes the entry under that name and any
	 * other map replaces it, so the registry never holds a null value, which ConcurrentHashMap
	 * would reject.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null)
			return;
		if (map != null)
			cacheMaps.put(filename, map);
		else
			cacheMaps.remove(filename);
	}
	/**
	 * Returns null for a null or empty name, when no map has been published yet, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap map = null;

		if (filename != null && filename.length() > 0 && cacheMaps != null)
			map = cacheMaps.get(filename);
		return map;
	}

	/**
	 * Reads the flag that markNotFound stores in the private "AudioCacheService" preferences,
	 * under "notfound_" plus the filename, and treats a missing key as false. The filename must
	 * not be null, because its length is read first; an empty name always gives false.
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		boolean notFound = false;

		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_" + filename, false);
		}
		return notFound;
	}

	/**
	 * Stores true under the same key that isMarkedNotFound reads, so a cache file "a" ends up as
	 * "notfound_a" = true. apply() writes to disk asynchronously. This class only ever sets the
	 * flag and never clears it.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

    /**
     * Installed on every map this service adopts, so a deletion started by a map turns into this
     * service's DELETED broadcast, or into an ERROR broadcast carrying a localized message that
     * names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fileName, String deletedPath, boolean success) {
			if (success)
				broadcastDeleted(fileName, deletedPath);
			else
				broadcastFileError(fileName, getString(R.string.unable_to_delete_file, deletedPath));
        }
    };

    /**
     * The map for currentFilename. It is replaced in selectCache and in the merge branch of the
     * loader receiver, and set to null in onDestroy, which is why every API method checks it for
     * null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Stays empty until selectCache runs. SAVE_CACHE and LOAD_CACHE fall back to it when no name
     * is given, and each download request carries it, so finished downloads can be told apart:
     * those for the current map and those that must go to another cache file.
     */
    String currentFilename = "";
	/**
	 * The name of the save in flight. startSaver refuses a second save of the same name until the
	 * saver reports SAVED, CANCELLED or ERROR, which clears it.
	 */
	private String savingFilename;
	/**
	 * The name of the load in flight. startLoader skips a repeat load of this name, and the loader
	 * receiver clears it on completion, cancel or error.
	 */
	private String loadingFilename;

	LocalBroadcastManager broadcastManager;

	/**
	 * Wall-clock milliseconds recorded when the saver confirms SAVED, not when the save starts.
	 */
	private long lastSaveTime;
	/**
	 * Set on each item status change and after a load or merge. For example, a change at 1000 and
	 * a confirmed save at 1500 count as saved, while a later change at 1600 makes
	 * hasUnsavedChanges true again.
	 */
	private long lastChangeTime;
	private AudioCacheStatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The map calls this on each item status change. It marks the cache as changed, broadcasts
     * STATUS_CHANGE with the status enum name and the file, and forwards the change to
     * statusListener when one is set.
     */
    private AudioCacheStatusListener mapStatusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

			final String strStatus = status.name();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.ringtonegamehago.extra.STATUS", strStatus);
			intent.putExtra("com.mivorio.ringtonegamehago.extra.FILE", fileName);
			broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Called from onDestroy and whenever the active-download count drops to zero. It saves the
     * current map under currentFilename only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
    }

    /**
     * The saver gets only the filename, so the map is first published in the static registry under
     * that name. savingFilename is set before the start so that a repeat request fails the equals
     * check. ContextCompat uses startForegroundService on Android O and later, and the started
     * service must then enter the foreground.
     */
    private void startSaver(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename))
			return;

		Intent intent = new Intent(this,AudioCacheSaver.class);
		putCacheMap(filename, map);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this,intent);
	}

	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, so the foreground notification and later progress updates change the
	 * same content instead of building new ones. It posts to the "audio_cache" channel, which
	 * onCreate creates on Android O and later. setOnlyAlertOnce keeps repeated progress updates
	 * from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

    private NotificationManager notificationManager;

    /**
     * This must run before any broadcast or notification work. It creates the low-importance
     * channel, makes sure a real map with the status listener attached is current, and registers
     * each receiver only if it is not already set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// AudioCacheMap.EMPTY is treated like null here: a fresh map built with the delete
		// callback replaces it, so status changes and deletions always reach this service.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteCallback);
		cacheMap.statusListener = mapStatusListener;

		// Each filter lists its helper's actions plus CATEGORY_DEFAULT, so broadcasts that carry
		// that category still match.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.ringtonegamehago.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.ringtonegamehago.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.ringtonegamehago.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.ringtonegamehago.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.ringtonegamehago.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.ringtonegamehago.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.ringtonegamehago.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.ringtonegamehago.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Registering the saver receiver resets the in-flight save name, so a save
				// recorded before this point cannot block startSaver.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// The same reset for loads, so startLoader is not blocked by a stale name.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if (action.equals("com.mivorio.ringtonegamehago.AudioCache.action.START")) {
			;
		} else if (action.equals("com.mivorio.ringtonegamehago.AudioCache.action.SAVE_CACHE")) {
			// When the request names no file, it falls back to the current cache. After
			// selectCache("x"), a SAVE_CACHE without FILENAME saves "x".
			String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			// With ONLY_IF_CHANGED set, the save happens only if a change is newer than the last
			// confirmed save. Without it, the save always starts, unless startSaver rejects the
			// name.
			boolean saveIfChanged = intent.getBooleanExtra("com.mivorio.ringtonegamehago.extra.ONLY_IF_CHANGED", false);

			if (!saveIfChanged || hasUnsavedChanges())
				saveCache(filename);
		} else if (action.equals("com.mivorio.ringtonegamehago.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			startLoader(filename);
		} else if (action.equals("com.mivorio.ringtonegamehago.AudioCache.action.SET_ITEM")) {
			;
		} else if (action.equals("com.mivorio.ringtonegamehago.AudioCache.action.DOWNLOAD")) {
			// The AUTOPLAY_INTENT is passed on to the downloader and sent back when the download
			// completes.
			final String uri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.ringtonegamehago.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.ringtonegamehago.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FROM_URI");
			deleteFile(uri);
		}
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands back a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean hasCachedFile(String fromUri) {
        return (cacheMap != null && cacheMap.hasCachedFile(fromUri));
    }

    @Override
    public String getCachePath(String fromUri) {
        return (cacheMap != null ? cacheMap.getCachePath(fromUri) : "");
    }

    /**
     * The path that a cached file of this name has in the cache folder.
     */
    public String getCachedFilePath(String fileName) {
        return AudioCacheMap.getDirectory() + "/" + fileName;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }


    /**
     * Returns true when the URI is already pending, when it is flagged as cached and its file
     * exists, or when a new download was started. Returns false for a null or empty URI, a null
     * map, or no network connection. An entry that is flagged as cached but whose file is missing
     * falls through and is downloaded again.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri))
			return true; // current operation is still pending

        boolean started = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, an existing file is reported as READY through an
            // ALREADY_IN_CACHE broadcast, and nothing is downloaded.
            if (!overwrite && cacheMap.hasCachedFile(fromUri)) {
                String path = cacheMap.getCachePath(fromUri);
                File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.ringtonegamehago.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.ringtonegamehago.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					started = true;
				}
            }

            if (!started && NetworkUtils.isConnected()) {
                started = true;
				// The counter goes up and the service enters the foreground before the downloader
				// starts, so the notification exists by the time PROGRESS broadcasts arrive.
				final Notification notification = getNotificationBuilder().setContentText("").build();
				++activeDownloads;
				startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                File cacheDir = new File(cacheMap.getDirectory());
                // Creates the cache folder if it does not exist yet, before the destination path
                // inside it is handed to the downloader.
                cacheDir.mkdirs();
				// The destination is stored in the map first and then read back for TO_PATH, so
				// the map and the downloader agree on where the file goes.
				String path = cacheMap.buildPath(fromUri);
				cacheMap.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.ringtonegamehago.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.ringtonegamehago.extra.TO_PATH", cacheMap.getCachePath(fromUri));
                intent.putExtra("com.mivorio.ringtonegamehago.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache that was current when it started. The receiver
                // compares it to currentFilename and sends results for other caches to
                // AudioCacheUpdater.
                intent.putExtra("com.mivorio.ringtonegamehago.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.mivorio.ringtonegamehago.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.ringtonegamehago.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.ringtonegamehago.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
				// Marked pending only after the downloader is started. From then on, repeat
				// requests for this URI return true at the isPending check without starting
				// anything.
				addPending(fromUri);
            }
        }
        return started;
    }

    @Override
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false for a null map, an empty URI, or an entry not flagged as cached. Returns true
     * when no path is recorded (the map is left as is), when the file is already gone (the flag is
     * cleared and the status set to READY), or when an asynchronous delete has started. In that
     * last case the real outcome arrives later as a DELETED or ERROR broadcast.
     */
    @Override
    public boolean deleteFile(final String fromUri) {
        boolean deleted = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.hasCachedFile(fromUri)) {
                final String path = cacheMap.getCachePath(fromUri);
                if (path == null || path.length() <= 0)
                    deleted = true;
                else {
                    final File file = new File(path);
                    if (!file.exists()) {
						cacheMap.setCacheFlag(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        deleted = true;
                    }
					else {
						// FileDeleteTask deletes off the calling thread. The map is updated only
						// after success, so a failed delete leaves the entry flagged as cached.
						new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									cacheMap.setCacheFlag(fromUri, false);
									cacheMap.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
						deleted = true;
					}
                }
            }
        }
        return deleted;
    }

    @Override
    public CacheItem getItem(String filename) {
        // With no map, an empty CacheItem is returned, so callers never receive null from this
        // method.
        return (cacheMap != null ? cacheMap.getItem(filename) : CacheItem.empty());
    }

    @Override
    public boolean isDownloaded(String filename) {
        return (cacheMap != null && cacheMap.isDownloaded(filename));
    }

    @Override
    public void setCacheFlag(String filename, boolean is_in_cache) {
        if (cacheMap != null)
            cacheMap.setCacheFlag(filename, is_in_cache);
    }

	/**
	 * A load queued behind a save. When non-empty, the saver receiver starts this load once the
	 * current save ends in any way, and startLoader clears it when it starts the same name itself.
	 */
	private String pendingLoadFilename = "";

    /**
     * With no registered map for the name, a fresh empty map becomes current and is published, and
     * a loader fills it in later. Otherwise the registered map gets this service's callbacks and
     * becomes current. If create_if_missing is set, the previous current map is first merged into
     * it; for example, switching from "a" to a registered "b" merges a's entries into b.
     * currentFilename follows in both cases.
     */
    void selectCache(String filename, boolean create_if_missing) {
        AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = mapStatusListener;
			putCacheMap(filename, cacheMap);
			startLoader(filename); // loading our current filename
        }
		else {
            map.deleteCallback = deleteCallback;
            map.statusListener = mapStatusListener;
			if (create_if_missing && cacheMap != null && map != cacheMap)
        		map.mergeFrom(cacheMap);
			cacheMap = map;
        }
		currentFilename = filename;
    }

    /**
     * URIs whose downloads this service is tracking. It is created lazily and set back to null
     * whenever it empties.
     */
    private Set<String> pendingDownloads;

	private void addPending(String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	boolean isPending(String fromUri) {
    	return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

    void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Skips a null or empty name, and a name equal to the load in flight. loadingFilename is set
	 * before the service starts, so a request arriving right after is skipped.
	 */
	void startLoader(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
			return;

		Intent intent = new Intent(this,AudioCacheLoader.class);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(pendingLoadFilename))
			pendingLoadFilename = "";
	}

	/**
	 * A generic error with an empty FILE extra and no message, used when no detail is available.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries both the localized message and the URI under FILE, so listeners can tell which entry
	 * failed.
	 */
	void broadcastFileError(String uri, String error) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String deletedPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.ringtonegamehago.extra.TO_PATH", deletedPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Order matters. Receivers are unregistered and the in-flight names cleared, then any unsaved
	 * map is published and handed to the saver, and only then is the map detached from this
	 * service's callbacks and released.
	 */
	@Override
    public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
		cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

	/**
	 * A result is applied to cacheMap only when it is tagged with the current cache filename, or
	 * when cacheMap.isDownloaded reports the URI. Other results are ignored, except that a
	 * DOWNLOADED result for another cache is forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentFile = (filename != null && filename.equals(currentFilename));

			// This is a separate if rather than part of the else-if chain below, but an intent has
			// only one action, so at most one branch runs.
			if ("com.mivorio.ringtonegamehago.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Also marks downloads this service did not start as pending, so later
						// requests for the same URI do not start a second download.
						addPending(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.mivorio.ringtonegamehago.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.mivorio.ringtonegamehago.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.mivorio.ringtonegamehago.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.TO_PATH");
						cacheMap.setCacheFlag(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// Sends the caller's PendingIntent to start playback. If its creator has
						// cancelled it, the exception is swallowed and the download still counts
						// as done.
						if (intent.getBooleanExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}
						// Read before the URI is removed from the pending set, since afterwards
						// isPending would always be false.
						boolean isPending = isCurrentFile || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						// Only tracked downloads decrement the counter, which is clamped at zero.
						// With two active, the first completion leaves 1 and the notification
						// stays; the second reaches 0, saves if changed, and stopForeground(true)
						// removes the notification.
						if (isPending) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A result for another cache is handed to AudioCacheUpdater with the
					// downloader's extras, plus that cache's name, the URI as KEY and the path as
					// PATH. The updater then reports back to AudioCacheUpdaterReceiver.
					if (!isCurrentFile) {
						String toPath = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.TO_PATH");

						if (filename != null && filename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {
							Intent updateIntent = new Intent("com.mivorio.ringtonegamehago.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.mivorio.ringtonegamehago.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.mivorio.ringtonegamehago.extra.KEY", fromUri);
							updateIntent.putExtra("com.mivorio.ringtonegamehago.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.mivorio.ringtonegamehago.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
						long progress = intent.getLongExtra("com.mivorio.ringtonegamehago.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.ringtonegamehago.extra.TOTAL_BYTES", 0);
						String filepath = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.TO_PATH");
						// Only the file name is shown in the notification. "/data/cache/song.mp3"
						// becomes "song.mp3", a backslash is tried when there is no slash, a name
						// without separators stays whole, and a null path shows as empty.
						if (filepath == null)
							filepath = "";
						else {
							int lastSep = filepath.lastIndexOf('/');
							if (lastSep < 0)
								lastSep = filepath.lastIndexOf('\\');
							if (lastSep >= 0)
								filepath = filepath.substring(lastSep + 1);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(filepath)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Uses the same id that startForeground used, so the progress replaces the
						// foreground notification's content instead of adding a second
						// notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.mivorio.ringtonegamehago.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
						// A cancel updates the status, and runs the pending and counter
						// bookkeeping only for tracked downloads, so an untracked cancel cannot
						// lower the count.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (isCurrentFile || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.mivorio.ringtonegamehago.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

						// A non-empty downloader message is rebroadcast under the FILE extra.
						// Without one, the generic error is sent instead.
						final String errorMessage = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.ringtonegamehago.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						if (isCurrentFile || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on outcomes for the save in flight; outcomes for any other name are ignored. Each
	 * handled outcome clears savingFilename so the next save can start, then starts any load that
	 * was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.ringtonegamehago.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// The save time is stamped when the confirmation arrives, so hasUnsavedChanges
					// turns false only once the file is known to be written.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.ringtonegamehago.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.mivorio.ringtonegamehago.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.mivorio.ringtonegamehago.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader outcomes. A plain LOADED is applied only to the current cache, and
	 * MERGE_AND_DELETE loads fold another cache file into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.ringtonegamehago.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded cache into the current one, then delete the loaded file
						boolean markDeleted = false;
						// The merge runs only when the loaded name differs from the current one
						// and its map is in the registry. The current map's entries are merged
						// into the loaded map, which then becomes current and is published under
						// currentFilename, so the next save writes the merged entries under the
						// current name.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								map.deleteCallback = deleteCallback;
								map.statusListener = mapStatusListener;
								if (map != cacheMap && cacheMap != null)
									map.mergeFrom(cacheMap);
								cacheMap = map;
								putCacheMap(currentFilename, cacheMap);
								// getFileStreamPath points into the app's private files folder.
								// The delete result is ignored, and the name is marked not found
								// and dropped from the registry whether or not a file existed.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onResult(boolean success) {
										}
									}).execute(path);
								}
								markDeleted = true;
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove(filename);
							}
						}
						if (markDeleted) {
							// Stamping a change makes hasUnsavedChanges true, so the merged map is
							// saved on the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						// create_if_missing is true, so the entries already held in memory are
						// merged into the freshly loaded map instead of being lost.
						selectCache(filename, true);
						if (filename.equals(pendingLoadFilename))
							pendingLoadFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
				// During a merge, a missing file is only recorded, so isMarkedNotFound later
				// returns true for it. Otherwise an error is reported, but only if this is the
				// load in flight.
				if (intent.getBooleanExtra("com.mivorio.ringtonegamehago.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
				// Errors during a merge are dropped without a broadcast, and loadingFilename is
				// left as it is.
				if (intent.getBooleanExtra("com.mivorio.ringtonegamehago.extra.MERGE_AND_DELETE", false)) {
					;
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that finished while another cache was
	 * current. SAVED sends autoplay if requested and broadcasts DOWNLOADED, and for a tracked URI
	 * it first runs the same pending and counter bookkeeping as the downloader receiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String toPath = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(fromUri, toPath);
				}
			} else if ("com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancel or error only runs the bookkeeping for a tracked URI, and nothing is
				// broadcast.
				final String fromUri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
