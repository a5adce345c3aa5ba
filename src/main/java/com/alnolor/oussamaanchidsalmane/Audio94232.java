/*
 * Lists one playlist with the same load, expand, play and info flows as the other audio screens,
 * but builds every manager action and broadcast by appending a short name to the prefixes of
 * Audio94232_PlaylistManager. When a broadcast arrives, the prefix is cut off and the remaining
 * name picks the branch. Track info arrives through callback classes such as
 * Audio94232NoInfoRunnable, which write the package-private trackInfo fields and call
 * refreshTrackInfoText before dialog 2 opens.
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
public class Audio94232 extends ActionBarListActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Filename extra for both the load and the expand request, so both name one playlist.
     */
    static final String PLAYLIST_FILENAME = "audio94232_playlist";

    String audioUrl;
    /**
     * Package-private for the callback classes; the empty defaults keep "null" out of text rebuilt
     * before info arrives.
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
     * onCreateDialog(3) reads its title, so it is set before showDialog(3).
     */
    private AudioItem trackInfoItem;
    private String trackInfoText = "";
    /**
     * Dialog 2 is cached once created, so refreshTrackInfoText updates it through this reference.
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
        setTitle(R.string.audio94232_title);
        adapter = new AudioItemAdapter(this);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        // The filter admits only these four prefixed actions, which is what lets
        // onPlaylistBroadcast strip the prefix without checking it.
        IntentFilter filter = new IntentFilter(Audio94232_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(Audio94232_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(Audio94232_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addAction(Audio94232_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerLocalReceiver(playlistReceiver, filter);

        // Sent after the receiver is registered so the reply to this load is received.
        Intent load = new Intent(Audio94232_PlaylistManager.PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD", null, this,
                Audio94232_PlaylistManager.class);
        load.putExtra(Audio94232_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(load);
    }

    private void onPlaylistBroadcast(Intent intent) {
        // Every broadcast the receiver takes starts with the manager's prefix.
        String action = intent.getAction()
                .substring(Audio94232_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PREFIX.length());
        // Example: an action made of the broadcast prefix followed by "PLAYLIST_EXPANDED" is cut
        // by the prefix length to "PLAYLIST_EXPANDED" and takes this branch.
        if ("PLAYLIST_LOADED".equals(action)
                || "PLAYLIST_EXPANDED".equals(action)) {
            // Clearing first replaces the rows instead of appending duplicates.
            adapter.clear();
            adapter.addAll(Audio94232_PlaylistManager.getLoadedPlaylist().tracks);
        } else if ("PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist: an empty one becomes the loaded playlist, and an expand request
            // fills it from four resource arrays and saves it under PLAYLIST_FILENAME; its
            // EXPANDED broadcast then refills the list.
            Audio94232_PlaylistManager.setLoadedPlaylist(
                    new Playlist("audio94232", getString(R.string.audio94232_title)));
            Intent expand = new Intent(Audio94232_PlaylistManager.PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND", null, this,
                    Audio94232_PlaylistManager.class);
            expand.putExtra(Audio94232_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio94232_files);
            expand.putExtra(Audio94232_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio94232_titles);
            expand.putExtra(Audio94232_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                    R.array.audio94232_descriptions);
            expand.putExtra(Audio94232_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio94232_types);
            expand.putExtra(Audio94232_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            expand.putExtra(Audio94232_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
            startService(expand);
        } else if ("ERROR".equals(action)) {
            Toast.makeText(this, R.string.playlist_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        TrackDataFetcher.fetch(this, item, new Audio94232ItemListener(this, item));
    }

    /**
     * Plays through SoundboardService, with the track source as intent data and the item title as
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
                new Audio94232TrackInfoListener(this, item), new Audio94232NoInfoRunnable(this, item),
                new Audio94232ErrorRunnable(this));
        // True consumes the long press so no click follows.
        return true;
    }

    /**
     * Package-private so the callback classes can clear the fetch thread and the item.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearItem() {
        trackInfoItem = null;
    }

    /**
     * The fifth slot is the description followed directly by the comment: description "Intro" with
     * comment "" gives "Intro", and comment "!" would give "Intro!".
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
        // Id 3 builds the progress dialog; any other id builds the info dialog stored in
        // trackDialog.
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
        // A cancel is sent only while the manager reports a load or expand in progress.
        if (Audio94232_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audio94232_PlaylistManager.PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL", null, this,
                    Audio94232_PlaylistManager.class));
        }
        super.onDestroy();
    }
}
