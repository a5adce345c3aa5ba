/*
 * A plain holder for a playlist track's five strings, set together by the constructor and read
 * through public fields, as AudioItemAdapter does.
 */
package com.alnolor.oussamaanchidsalmane;

/** One track of a playlist: url is a raw resource name or an http(s) URL. */
public class AudioItem {
    public String id;
    public String url;
    public String title;
    public String description;
    public String type;

    public AudioItem(String id, String url, String title, String description, String type) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
