/*
 * Plain holder for one audio track's id, title, artist, album, url and duration.
 */
package com.norvidor.ble.fastcon.light.bean;

public class Mp3Bean {
    public long   id;
    public String title;
    public String artist;
    public long   album;
    public String url;
    public long duration;
}
