/*
 * Lists one playlist with the same load, expand, play and info flows as Audio94230, but through
 * the named action, broadcast and extra constants of Audio94231_PlaylistManager. A missing saved
 * playlist triggers an expand from resource arrays, and loaded or expanded broadcasts refill the
 * adapter. A long press shows progress dialog 3 while a fetch thread reads track info; callback
 * classes such as Audio94231NoInfoRunnable then write the package-private trackInfo fields, call
 * refreshTrackInfoText and open dialog 2, whose text puts the title first and joins description
 * and comment in its last slot.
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
 * Audio screen: the tracks of its playlist; a tap plays a track, a long press shows its tags.
 */
public class Audio94231 extends ActionBarListActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Used as the filename extra of both the load and the expand request, so both name one stored
     * playlist.
     */
    static final String PLAYLIST_FILENAME = "audio94231_playlist";

    String audioUrl;
    /**
     * Package-private so the callback classes can write them; the empty defaults keep "null" out
     * of text built before info arrives.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoGenre = "";
    String trackInfoComment = "";
    String trackInfoDescription = "";
    boolean trackInfoReady;

    private AudioItemAdapter adapter;
    private Thread trackInfoTask;
    /**
     * Read by onCreateDialog(3) for the progress message, so it must be set before showDialog(3).
     */
    private AudioItem trackInfoItem;
    private String trackInfoText = "";
    /**
     * Dialog 2 is cached after creation, so refreshTrackInfoText pushes new text through this
     * reference.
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
        setTitle(R.string.audio94231_title);
        adapter = new AudioItemAdapter(this);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        IntentFilter filter = new IntentFilter(Audio94231_PlaylistManager.BROADCAST_INTENT_PLAYLIST_LOADED);
        filter.addAction(Audio94231_PlaylistManager.BROADCAST_INTENT_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio94231_PlaylistManager.BROADCAST_INTENT_PLAYLIST_EXPANDED);
        filter.addAction(Audio94231_PlaylistManager.BROADCAST_INTENT_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerLocalReceiver(playlistReceiver, filter);

        // Sent after the receiver is registered so the manager's answer to this load is caught.
        Intent load = new Intent(Audio94231_PlaylistManager.ACTION_LOAD_PLAYLIST, null, this,
                Audio94231_PlaylistManager.class);
        load.putExtra(Audio94231_PlaylistManager.EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        startService(load);
    }

    private void onPlaylistBroadcast(Intent intent) {
        String action = intent.getAction();
        if (Audio94231_PlaylistManager.BROADCAST_INTENT_PLAYLIST_LOADED.equals(action)
                || Audio94231_PlaylistManager.BROADCAST_INTENT_PLAYLIST_EXPANDED.equals(action)) {
            // Clearing first means a repeated broadcast replaces the rows instead of duplicating
            // them.
            adapter.clear();
            adapter.addAll(Audio94231_PlaylistManager.getCurrentPlaylist().tracks);
        } else if (Audio94231_PlaylistManager.BROADCAST_INTENT_PLAYLIST_NOT_LOADED.equals(action)) {
            // No saved playlist yet: an empty playlist becomes current and the manager expands it
            // from the four resource arrays, saving it under the same filename; the EXPANDED reply
            // then lands in the first branch.
            Audio94231_PlaylistManager.setCurrentPlaylist(
                    new Playlist("audio94231", getString(R.string.audio94231_title)));
            Intent expand = new Intent(Audio94231_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, this,
                    Audio94231_PlaylistManager.class);
            expand.putExtra(Audio94231_PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, R.array.audio94231_files);
            expand.putExtra(Audio94231_PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, R.array.audio94231_titles);
            expand.putExtra(Audio94231_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID,
                    R.array.audio94231_descriptions);
            expand.putExtra(Audio94231_PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, R.array.audio94231_types);
            expand.putExtra(Audio94231_PlaylistManager.EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
            expand.putExtra(Audio94231_PlaylistManager.EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, true);
            startService(expand);
        } else if (Audio94231_PlaylistManager.BROADCAST_INTENT_ERROR.equals(action)) {
            Toast.makeText(this, R.string.playlist_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        TrackDataFetcher.fetch(this, item, new Audio94231ItemListener(this, item));
    }

    /**
     * Starts SoundboardService with the track's source as the intent data and the item's title as
     * an extra.
     */
    void startPlayback(AudioItem item, TrackData trackData) {
        startService(new Intent(SoundboardService.ACTION_PLAY, trackData.source, this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        trackInfoItem = item;
        showDialog(3);
        trackInfoTask = TrackDataFetcher.fetchTrackInfo(this, item,
                new Audio94231TrackInfoListener(this, item), new Audio94231NoInfoRunnable(this, item),
                new Audio94231ErrorRunnable(this));
        // True consumes the long press so a plain click isn't also delivered.
        return true;
    }

    /**
     * Package-private so the callback classes can drop the fetch thread and the item once they
     * finish.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearItem() {
        trackInfoItem = null;
    }

    /**
     * The fifth argument concatenates description and comment without a separator: description
     * "Live set" with comment "" gives "Live set", and comment "!" would give "Live set!".
     */
    void refreshTrackInfoText() {
        trackInfoText = getString(R.string.track_info, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoGenre, trackInfoDescription + trackInfoComment);
        if (trackDialog != null) {
            trackDialog.setMessage(trackInfoText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 yields a progress dialog naming trackInfoItem; every other id yields the info
        // dialog, kept in trackDialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info, trackInfoItem.title));
            return progress;
        }
        trackDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
                .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
        return trackDialog;
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(playlistReceiver);
        // Only isLoading is checked, so a cancel goes out only while the manager reports loading.
        if (Audio94231_PlaylistManager.isLoading(this)) {
            startService(new Intent(Audio94231_PlaylistManager.ACTION_CANCEL, null, this,
                    Audio94231_PlaylistManager.class));
        }
        super.onDestroy();
    }
}
