/*
 * Lists one playlist and drives two flows from its rows. On creation it registers for the playlist
 * manager's four outcome broadcasts and asks the manager service to load the saved playlist. A
 * not-loaded reply triggers an expand from resource arrays, and loaded or expanded replies refill
 * the adapter from the manager's current playlist. A tap fetches track data, and onTrackDataLoaded
 * then plays it through SoundboardService. A long press shows progress dialog 3 while a thread
 * fetches track info; the listener and no-info classes write the package-private track fields and
 * call refreshTrackDisplay before dialog 2 opens, and the error class only closes dialog 3.
 */
package com.alnolor.oussamaanchidsalmane;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The home screen: the tracks of its playlist; a tap plays a track, a long press shows its tags.
 */
public class Audio94230 extends ActionBarListDashboardActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Sent as the filename extra with both the load and the expand request, so both name one
     * stored playlist.
     */
    static final String PLAYLIST_FILENAME = "audio94230_playlist";

    /**
     * Written by Audio94230ItemListener with the URL of a no-network or no-resource status.
     */
    String audioUrl;
    String itemId;
    /**
     * Package-private so the callback classes can write them; the empty defaults keep "null" out
     * of text built before any info arrives.
     */
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String itemUrl = "";
    /**
     * Set true by the info callbacks after the text has been rebuilt.
     */
    boolean trackReady;

    private AudioItemAdapter adapter;
    private Thread pendingTrack;
    /**
     * onCreateDialog(3) reads this item's title, so it has to be set before showDialog(3).
     */
    private AudioItem pendingItem;
    private String trackText = "";
    /**
     * The activity caches dialog 2 after first creating it, so later text changes reach it only
     * through setMessage on this reference.
     */
    private AlertDialog trackDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        setTitle(R.string.audio94230_title);
        adapter = new AudioItemAdapter(this);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        IntentFilter filter = new IntentFilter("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerLocalReceiver(playlistReceiver, filter);

        // Sent after the receiver is registered so the manager's reply to this load is not missed.
        Intent load = new Intent("com.example.audioplayer.Audio94230.PlaylistManager.action.LOAD", null, this,
                Audio94230_PlaylistManager.class);
        load.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startService(load);
    }

    private void onPlaylistBroadcast(Intent intent) {
        String action = intent.getAction();
        if ("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                || "com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Clearing first replaces the rows, so a second broadcast doesn't list the tracks
            // twice.
            adapter.clear();
            adapter.addAll(Audio94230_PlaylistManager.getCurrentPlaylist().tracks);
        } else if ("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist: an empty one becomes current, and the manager is asked to fill it
            // from the four resource arrays and save it; its EXPANDED reply then refills the list
            // through the first branch.
            Audio94230_PlaylistManager.setCurrentPlaylist(
                    new Playlist("audio94230", getString(R.string.audio94230_title)));
            Intent expand = new Intent("com.example.audioplayer.Audio94230.PlaylistManager.action.EXPAND", null, this,
                    Audio94230_PlaylistManager.class);
            expand.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.audio94230_files);
            expand.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.audio94230_titles);
            expand.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.audio94230_descriptions);
            expand.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio94230_types);
            expand.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            expand.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expand);
        } else if ("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.ERROR".equals(action)) {
            Toast.makeText(this, R.string.playlist_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        TrackDataFetcher.fetch(this, item, new Audio94230ItemListener(this, item));
    }

    /**
     * Static so Audio94230ItemListener can call it; the track's source becomes the intent data and
     * the item title rides along as an extra.
     */
    static void onTrackDataLoaded(Audio94230 activity, AudioItem item, TrackData data) {
        activity.startService(new Intent(SoundboardService.ACTION_PLAY, data.source, activity,
                SoundboardService.class).putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        pendingItem = item;
        showDialog(3);
        pendingTrack = TrackDataFetcher.fetchTrackInfo(this, item,
                new Audio94230TrackInfoListener(this, item), new Audio94230NoInfoRunnable(this, item),
                new Audio94230ErrorRunnable(this));
        // Returning true consumes the long press, so onItemClick does not also run.
        return true;
    }

    static void clearPendingTrack(Audio94230 activity) {
        activity.pendingTrack = null;
    }

    static void clearPendingItem(Audio94230 activity) {
        activity.pendingItem = null;
    }

    /**
     * Fills the five track_info arguments in the order url, artist, album, genre, comment; for
     * example, url "a.mp3" with no tags fills only the first slot and leaves the other four empty.
     */
    static void refreshTrackDisplay(Audio94230 activity) {
        activity.trackText = activity.getString(R.string.track_info, activity.itemUrl, activity.trackArtist,
                activity.trackAlbum, activity.trackGenre, activity.trackComment);
        if (activity.trackDialog != null) {
            activity.trackDialog.setMessage(activity.trackText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog; any other id gets the info dialog. Because the callbacks
        // call removeDialog(3), each long press builds a fresh progress dialog naming its own
        // item.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info, pendingItem.title));
            return progress;
        }
        trackDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
                .setMessage(trackText).setPositiveButton(android.R.string.ok, null).create();
        return trackDialog;
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(playlistReceiver);
        // A cancel request goes out only while the manager reports a load or expand running.
        if (Audio94230_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent("com.example.audioplayer.Audio94230.PlaylistManager.action.CANCEL", null, this,
                    Audio94230_PlaylistManager.class));
        }
        super.onDestroy();
    }
}
