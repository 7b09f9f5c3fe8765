/*
 * Holds the frame count, duration in milliseconds and frame rate that the player reports for an
 * MP4 file.
 */
package com.Player.Source;

// What GetMp4FileInfo reports of an MP4 file.
public class TMp4FileInfo {
    public int totalframenum = 0;   // frames (samples) of the video track
    public int totaltime = 0;       // ms
    public int fps = 0;
}
