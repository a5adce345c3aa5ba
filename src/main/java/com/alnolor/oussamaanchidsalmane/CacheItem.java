/*
 * A parcelable record of one URL's download state. AudioCacheMap, AudioCacheLoader and
 * AudioCacheSaver read and set its package-private fields directly.
 */
package com.alnolor.oussamaanchidsalmane;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download of the cache: its URL, file, progress and status.
 */
public class CacheItem implements Parcelable {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    /**
     * Empty strings rather than null, so a new item already holds values the saver's writeUTF can
     * write.
     */
    String url = "";
    String filePath = "";
    String fileName = "";
    int progress;
    Status status = Status.NONE;
    boolean finished;

    CacheItem() {}

    static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR must read the fields back in exactly this order and with these types.
        out.writeString(url);
        out.writeString(filePath);
        out.writeString(fileName);
        out.writeInt(progress);
        out.writeString(status.name());
        // Parcel.writeBoolean exists only from API 29, so the flag travels as 0 or 1.
        out.writeInt(finished ? 1 : 0);
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            item.url = in.readString();
            item.filePath = in.readString();
            item.fileName = in.readString();
            item.progress = in.readInt();
            // valueOf throws IllegalArgumentException for a name not in Status.
            item.status = Status.valueOf(in.readString());
            item.finished = in.readInt() != 0;
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
