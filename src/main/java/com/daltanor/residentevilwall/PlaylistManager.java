/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A CANCEL request is caught earlier in
 * onStartCommand on the main thread, where it sets flags that the worker checks between steps.
 * Every status change is written to private SharedPreferences so the static readStatus,
 * isExpanding and similar helpers can query progress from other components. The loaded or expanded
 * playlist is held in the static currentPlaylist, which a later expand or save reads as its input.
 */
package com.daltanor.residentevilwall;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.daltanor.residentevilwall.Playlist.PlaylistExpander;
import com.daltanor.residentevilwall.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager
        extends IntentService
{

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Only ever set to true, so after one CANCEL every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance and is what EXPAND and SAVE operate on.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager()
    {
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age; an intent lacking the
     * extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, ctx, PlaylistManager.class);
        i.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns a playlist only when the store loaded and is fresh enough, and null in every other
     * case. A cancelled load sets no status here and leaves it at LOADING; the caller detects the
     * cancellation afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        playlistStore = new PlaylistStore();
        try
        {
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && playlistStore.state != PlaylistStore.StoreState.FAILED)
            {
                // A non-positive max age accepts a playlist of any age
                long age = now - playlistStore.timestamp;
                // With max age one day (86,400,000 ms), a store saved two hours ago (age
                // 7,200,000) is FRESH, and one saved 25 hours ago is STALE. A timestamp later than
                // now gives a negative age, which is STALE unless the max age is non-positive.
                if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds))
                {
                    playlist = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistStore.state == PlaylistStore.StoreState.FAILED)
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reports UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
    {
        SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.daltanor.residentevilwall.Audioplayer_1602066703_161dcf7b9d.PlaylistManager", Context.MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
     * before any store is created.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if (p == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new PlaylistStore(p);
        try
        {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        // Reached only after an IOException; the early return skips it on success.
        broadcastError(filename, null);
    }

    ////////////////////////////////////////////////
    /////  Utility methods
    ////////////////////////////////////////////////

    private void setStatus(PlaylistStatus newStatus)
    {
        // Keeps the in-memory copy, which broadcasts read, in step with the persisted one that the
        // static helpers read.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences prefs = getSharedPreferences("com.daltanor.residentevilwall.Audioplayer_1602066703_161dcf7b9d.PlaylistManager", MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the status is on disk before the worker moves to its
        // next step.
        editor.commit();
    }

   
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return "com.daltanor.residentevilwall.Audioplayer_1602066703_161dcf7b9d.PlaylistManager.";
    }


    ////////////////////////////////////////////////
    /////  Broadcasting/Transceiving messages
    ////////////////////////////////////////////////

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Skipped while the status is SAVING, so a save that is under way is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.state == PlaylistStore.StoreState.PENDING || playlistStore.state == PlaylistStore.StoreState.RUNNING))
        {
            playlistStore.state = PlaylistStore.StoreState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpanderState.PENDING ||  playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Carries the current status name, so receivers can tell which operation failed and why; the
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }


    ////////////////////////////////////////////////
    ///// Service lifecycle
    ////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        // Only LOAD, EXPAND and SAVE are handled here; CANCEL and any other action fall through
        // and do nothing.
        String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.daltanor.residentevilwall.PlaylistManager.extra.FILENAME");
            // Default of one day applies only when the extra is absent; createLoadIntent always
            // sets it to 0.
            long maxAgeMilliseconds = intent.getLongExtra("com.daltanor.residentevilwall.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
            // Checked after loading returns, because a cancel can arrive on the main thread while
            // the worker is inside load.
            if ((cancelled || (playlistStore != null && playlistStore.isCancelled())) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null)
            {
                Intent intentPlaylistLoaded = new Intent();
                intentPlaylistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast is sent, so a receiver that calls getCurrentPlaylist
                // sees the new playlist.
                currentPlaylist = p;
                intentPlaylistLoaded.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.FILENAME", filename);
                intentPlaylistLoaded.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.PLAYLIST_ID", p.id);
                localBroadcaster.sendBroadcast(intentPlaylistLoaded);
                return;
            }
            Intent intentPlaylistNotLoaded = new Intent();
            intentPlaylistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            intentPlaylistNotLoaded.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.STATUS", status.name());
            intentPlaylistNotLoaded.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.FILENAME", filename);
            localBroadcaster.sendBroadcast(intentPlaylistNotLoaded);
            return;
        }
        if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the rest of the expansion works on one playlist even if
            // setCurrentPlaylist is called meanwhile.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String originalPlaylistId = originalPlaylist.id;
            // Each resource id defaults to 0 when its extra is missing.
            int fileArrayResId = intent.getIntExtra("com.daltanor.residentevilwall.PlaylistManager.extra.FILES_RES_ID", 0);
            int titleArrayResId = intent.getIntExtra("com.daltanor.residentevilwall.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionArrayResId = intent.getIntExtra("com.daltanor.residentevilwall.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypeArrayResId = intent.getIntExtra("com.daltanor.residentevilwall.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.daltanor.residentevilwall.PlaylistManager.extra.FILENAME");
            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.daltanor.residentevilwall.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            }
            Resources resources = getResources();
            Playlist expandedPlaylist = null;
            if (resources != null) {
                // Copies the original playlist's id, name and metadata so the expanded playlist
                // keeps them and adds the tracks from the four resource arrays.
                playlistExpander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                String[] fileUrls = resources.getStringArray(fileArrayResId);
                String[] titles = resources.getStringArray(titleArrayResId);
                String[] descriptions = resources.getStringArray(descriptionArrayResId);
                String[] trackTypeStrings = resources.getStringArray(trackTypeArrayResId);

                playlistExpander.description = originalPlaylist.description;
                playlistExpander.imageUrl = originalPlaylist.imageUrl;
                playlistExpander.author = originalPlaylist.author;
                playlistExpander.category = originalPlaylist.category;

                expandedPlaylist = playlistExpander.addTracks(fileUrls, titles, descriptions, trackTypeStrings).build();
            }
            // A cancel that arrives during the build takes precedence over a result that was
            // produced.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
            } else
            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the original playlist, while currentPlaylist and the
                // broadcast use the expanded one.
                AudioService.onPlaylistExpanded(originalPlaylist);
                Intent intentPlaylistExpanded = new Intent();
                intentPlaylistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                intentPlaylistExpanded.putExtra("com.daltanor.residentevilwall.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                localBroadcaster.sendBroadcast(intentPlaylistExpanded);
                if (savePlaylistAfterExpanding)
                {
                    // Runs after the EXPANDED broadcast, so receivers learn of the expansion
                    // before the save's own SAVED or error broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            // savePlaylist sets SAVING again itself; when currentPlaylist is null the result is
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.daltanor.residentevilwall.PlaylistManager.extra.FILENAME"));
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind queued work. The CANCEL intent is still passed to super and queued, but
     * onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null)
            {
                // The store and expander are cancelled directly, and the cancelled flag covers
                // work that has not started yet.
                playlistStore.state = PlaylistStore.StoreState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the last persisted status, which can come from an earlier run of the
     * service and need not match any work in progress now.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
