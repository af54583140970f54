/*
 * Keeps locally stored app content current in the background: it schedules two daily alarms aimed
 * back at itself, and each start intent is handled on a new thread. A feed refresh downloads the
 * device's feed and overwrites the stored feed file. A UI update compares remote and local
 * per-file hashes, downloads changed files into an "update" staging folder, moves them into place
 * and then deletes the staging folder. The logger is created in onCreate and records any failure.
 * An optional callback PendingIntent is sent only after the work succeeds.
 */
package com.calderix.beehive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateWebviewService extends Service {  
	// 1 day - milliseconds
	private static final long FEED_REFRESH_INTERVAL = AlarmManager.INTERVAL_DAY;
	/**
	 * Each interval serves as both the delay to the first firing and the repeat period, so nothing
	 * runs as soon as the alarms are set.
	 */
	private static final long UI_REFRESH_INTERVAL = AlarmManager.INTERVAL_DAY;

    /**
     * These actions are used both by the alarms and by callers that start the service, and process
     * dispatches on them; it ignores any other action.
     */
    public static final String REFRESH_FEED = "com.calderix.beehive.REFRESH_FEED";
    public static final String UPDATE_UI = "com.calderix.beehive.UPDATE_UI";
    
    
    private ILogger logger;
    
    public void onCreate() {
    	Log.d("gcsocial", "Started update service!");
    	logger = new RemoteLogger(this);
		
    	AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	Intent refresh = new Intent(REFRESH_FEED);
	    refresh.setClass(this, UpdateWebviewService.class);
	    Intent update = new Intent(UPDATE_UI);
	    update.setClass(this, UpdateWebviewService.class);
	    
	    long now = System.currentTimeMillis();
	    long next_feed = now + FEED_REFRESH_INTERVAL;
	    long next_ui = now + UI_REFRESH_INTERVAL;

	    // Both use request code 0, but they remain separate PendingIntents because their Intents
	    // carry different actions.
	    PendingIntent pendingRefresh = PendingIntent.getService(this, 0, refresh, 0);
	    PendingIntent pendingUpdate = PendingIntent.getService(this, 0, update, 0);

	    // Cancelling first clears alarms left by an earlier instance, because onCreate runs again
	    // whenever the service is recreated. RTC alarms do not wake a sleeping device.
	    am.cancel(pendingRefresh);
	    am.cancel(pendingUpdate);
	    am.setRepeating(AlarmManager.RTC,next_feed, FEED_REFRESH_INTERVAL, pendingRefresh);
	    am.setRepeating(AlarmManager.RTC,next_ui, UI_REFRESH_INTERVAL, pendingUpdate);
	    
	    Log.d("gcsocial", "Set alarms");
	}

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent arrives when the system restarts this START_STICKY service, so there is
     * nothing to process.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if(intent != null) {
        	String action = intent.getAction();
    		Log.d("gcsocial", "Got intent " + action + " (has callback: " + Boolean.toString(intent.hasExtra("callback")) + ")");
        	process(intent);
    	}
        return Service.START_STICKY;
    }

    private void process(final Intent intent) {
    	final String action = intent.getAction();
    	
    	// Each intent gets its own thread so that network and file I/O stay off the main thread.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				PendingIntent callback = null;
				// The callback is sent with code 0 only after a successful pull. An exception
				// skips the send and is only logged.
				if(intent.hasExtra("callback")) {
					callback = (PendingIntent)intent.getExtras().get("callback");
				}
		    	if(REFRESH_FEED.equals(action)) {
		    		try {
		    			pullFeed();
		    			if(callback != null) {
		    				callback.send(0);
		    			}
					} catch (Exception e) {
						logger.log(e);
					}
		    	} else if(UPDATE_UI.equals(action)) {
		    		try {
		    			pullUI();
		    			if(callback != null) {
		    				callback.send(0);
		    			}
		    		} catch (Exception e) {
		    			logger.log(e);
		    		}
		    	}
			}
			
			private void pullUI() throws Exception {
				String strURI = "https://api.service.example/ui/metadata.json";
				String jsonData = HTTPFactory.get().get(URI.create(strURI));
				
				JSONObject remote = new JSONObject(jsonData);
				JSONObject remoteFileHashes = remote.getJSONObject("fileHashes");
				
				JSONObject local = new JSONObject(IO.toString(new FileReader(Resolver.getMetadataPath(UpdateWebviewService.this))));
				JSONObject localFileHashes = local.getJSONObject("fileHashes");

				// Maps each name whose remote hash differs from the local one to the remote hash.
				// For example, remote {"a.js":"h1","b.css":"h2"} and local {"a.js":"h1"} give
				// {b.css:h2}.
				HashMap<String, String> files = new HashMap<String, String>();
				JSONArray rnames = remoteFileHashes.names();
				int size = rnames.length();
				for(int i = 0; i < size; ++i) {
					String key = rnames.getString(i);
					// Names that are absolute or contain a ".." segment are dropped and are never
					// downloaded or moved.
					if(!isRelativeName(key)) {
						continue;
					}
					String remoteValue = remoteFileHashes.getString(key);
					// A name missing locally yields null, so it compares unequal and is queued.
					String localValue = localFileHashes.optString(key, null);
					if(!remoteValue.equals(localValue)) {
						files.put(key, remoteValue);
					} else if(localValue == null) {
						files.put(key, null);
					}
				}
				
				// download changed files into the "update" staging folder
				Iterator<String> it = files.keySet().iterator();
				while(it.hasNext()) {
					String filename = it.next();
					if(filename == null || filename.equals("")) {
						continue;
					}
					if(files.get(filename).equals(null)) {
						File file = new File(Resolver.getFile(UpdateWebviewService.this, "", filename));
						file.delete();
						continue;
					}
					// Downloads go to the staging folder first. If any fetch throws, the move loop
					// below never runs and the live files stay as they were.
					File newfile = new File(Resolver.getFile(UpdateWebviewService.this, "update", filename));
					String furi = "https://api.service.example/ui/" + filename;
					String contents = HTTPFactory.get().get(URI.create(furi));
					// An empty body means the request failed, and the whole UI update stops.
					if(contents.equals("")) {
						throw new Exception("Update failed!");
					}
					FileWriter fw = new FileWriter(newfile);
					fw.write(contents);
					fw.close();
				}
								
				// move staged files into place
				it = files.keySet().iterator();
				while(it.hasNext()) {
					String filename = it.next();
					if(filename == null || filename.equals("")) {
						continue;
					}
					if(files.get(filename).equals(null)) {
						continue;
					}
					File src = new File(Resolver.getFile(UpdateWebviewService.this, "update", filename));
					File dst = new File(Resolver.getFile(UpdateWebviewService.this, "", filename));
					// Parent folders are created for nested names such as "js/app.js". Any
					// existing target is deleted before the rename.
					dst.getParentFile().mkdirs();
					if(dst.exists()) {
						dst.delete();
					}
					src.renameTo(dst);
				}

				// The staging folder is removed only after every staged file has been moved.
				File directory = new File(Resolver.getFolder(UpdateWebviewService.this, "update"));
				recursiveDelete(directory);
			}

			private boolean isRelativeName(String filename) {
				if(new File(filename).isAbsolute()) {
					return false;
				}
				// Splits on both "/" and "\". For example, "img/../x" contains ".." and is
				// rejected.
				for(String part : filename.split("[/\\\\]")) {
					if(part.equals("..")) {
						return false;
					}
				}
				return true;
			}

			// Works depth-first, because File.delete fails on a directory that still has entries.
			private void recursiveDelete(File directory) {
				for(File f : directory.listFiles()) {
					if(f.isDirectory()) {
						recursiveDelete(f);
					} else {
						f.delete();
					}
				}
				directory.delete();
			}

			private void pullFeed() throws Exception {
				// The file is created before the request, so it exists even when the refresh then
				// fails.
				File file = new File(Resolver.getFeedPath(UpdateWebviewService.this));
				if(!file.exists()) {
					file.createNewFile();
				}
	            String deviceID = Device.getDeviceID(UpdateWebviewService.this);
		    	String strURI = "https://api.service.example/users/me/feed/?device=" + deviceID;
	            URI url = URI.create( strURI );
	            
	            String jsonData = HTTPFactory.get().get(url);
	            // A failed request returns "" and keeps the stored feed.
	            if(jsonData.equals("")) {
	            	throw new Exception("Feed refresh failed!");
	            }
				// FileWriter truncates the file, so the new feed replaces the old one entirely.
				FileWriter fw = new FileWriter(file);
	            fw.write(jsonData);
	            fw.close();
			}
		}).start();
    }
}
