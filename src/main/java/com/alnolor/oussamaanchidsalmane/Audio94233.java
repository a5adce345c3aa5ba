/*
 * Lists one playlist with the same load, expand, play and info flows as the other audio screens,
 * using the constants of Audio94233_PlaylistManager. A long press hands three callbacks to
 * TrackDataFetcher.fetchTrackInfo: Audio94233TrackInfoListener for found info,
 * Audio94233ShowTrackTask in the no-info slot, and Audio94233TrackInfoFailure for errors. The info
 * text joins trackType and trackDetails in its last slot.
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
public class Audio94233 extends ActionBarListActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Filename extra of both the load and the expand request, so both name one playlist.
     */
    static final String PLAYLIST_FILENAME = "audio94233_playlist";

    String audioUrl;
    /**
     * Package-private so the callback classes can write them; the empty defaults keep "null" out
     * of the info text.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackDetails = "";
    String trackType = "";
    boolean trackInfoReady;

    private AudioItemAdapter adapter;
    private Thread trackInfoTask;
    /**
     * Read by onCreateDialog(3) for its message, so it is set before showDialog(3).
     */
    private AudioItem trackInfoItem;
    private String trackInfoText = "";
    /**
     * Dialog 2 is cached after creation, so new text reaches it through setMessage on this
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
        setTitle(R.string.audio94233_title);
        adapter = new AudioItemAdapter(this);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        IntentFilter filter = new IntentFilter(Audio94233_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio94233_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio94233_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio94233_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerLocalReceiver(playlistReceiver, filter);

        // Sent after registration so the manager's reply to this load is caught.
        Intent load = new Intent(Audio94233_PlaylistManager.ACTION_LOAD, null, this,
                Audio94233_PlaylistManager.class);
        load.putExtra(Audio94233_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(load);
    }

    private void onPlaylistBroadcast(Intent intent) {
        String action = intent.getAction();
        if (Audio94233_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                || Audio94233_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
            // Clearing first replaces the rows rather than duplicating them.
            adapter.clear();
            adapter.addAll(Audio94233_PlaylistManager.getCurrentPlaylist().tracks);
        } else if (Audio94233_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
            // Nothing saved yet: an empty playlist becomes current, and the manager expands it
            // from the four resource arrays and saves it under PLAYLIST_FILENAME; the EXPANDED
            // reply then refills the list through the branch above.
            Audio94233_PlaylistManager.setCurrentPlaylist(
                    new Playlist("audio94233", getString(R.string.audio94233_title)));
            Intent expand = new Intent(Audio94233_PlaylistManager.ACTION_EXPAND, null, this,
                    Audio94233_PlaylistManager.class);
            expand.putExtra(Audio94233_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio94233_files);
            expand.putExtra(Audio94233_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio94233_titles);
            expand.putExtra(Audio94233_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                    R.array.audio94233_descriptions);
            expand.putExtra(Audio94233_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio94233_types);
            expand.putExtra(Audio94233_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            expand.putExtra(Audio94233_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
            startService(expand);
        } else if (Audio94233_PlaylistManager.BROADCAST_ERROR.equals(action)) {
            Toast.makeText(this, R.string.playlist_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        TrackDataFetcher.fetch(this, item, new Audio94233ItemListener(this, item));
    }

    /**
     * Starts SoundboardService with the track source as intent data and the item title as an
     * extra.
     */
    void onTrackData(AudioItem item, TrackData trackData) {
        startService(new Intent(SoundboardService.ACTION_PLAY, trackData.source, this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        trackInfoItem = item;
        showDialog(3);
        // The second runnable fills the no-info slot, the same slot the other screens give to
        // their NoInfoRunnable.
        trackInfoTask = TrackDataFetcher.fetchTrackInfo(this, item,
                new Audio94233TrackInfoListener(this, item), new Audio94233ShowTrackTask(this, item),
                new Audio94233TrackInfoFailure(this));
        // True consumes the long press so no click follows.
        return true;
    }

    /**
     * Package-private so the callback classes can drop the fetch thread and the item.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * The last slot is trackType directly followed by trackDetails: type "mp3" with details ""
     * gives "mp3", and type "" with details "Live" gives "Live".
     */
    void refreshTrackInfoText() {
        trackInfoText = getString(R.string.track_info, trackTitle, trackArtist, trackAlbum,
                trackGenre, trackType + trackDetails);
        if (trackDialog != null) {
            trackDialog.setMessage(trackInfoText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 builds the progress dialog; any other id builds the info dialog kept in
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
        // Only isLoading is checked, so a cancel is sent just while the manager reports loading.
        if (Audio94233_PlaylistManager.isLoading(this)) {
            startService(new Intent(Audio94233_PlaylistManager.ACTION_CANCEL, null, this,
                    Audio94233_PlaylistManager.class));
        }
        super.onDestroy();
    }
}
