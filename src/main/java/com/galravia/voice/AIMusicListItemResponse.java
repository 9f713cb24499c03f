/*
 * One song entry; MusicHistoryAdapter shows its title and lyric, and being Serializable it can
 * travel in an Intent extra.
 */
package com.galravia.voice;

import java.io.Serializable;

public class AIMusicListItemResponse implements Serializable {
    public String song_id;
    public String title;
    public String lyric;
    public String preview_url;
}
