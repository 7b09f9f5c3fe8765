/*
 * Opens an MP4 with mp4parser, walks the movie box's tracks and takes the sample count of the
 * first video track as the frame count. Only totalframenum is filled here; totaltime and fps stay
 * 0.
 */
package com.stream;

import android.util.Log;

import com.Player.Source.TMp4FileInfo;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.TrackBox;

public class Mp4StreamParser {
    // Counts the frames (samples) of the file's video track. Never returns null: a file that
    // can't be read gives 0 frames.
    public TMp4FileInfo GetMp4FileInfo(String Mp4FileName)
    {
        TMp4FileInfo mp4FileInfo = new TMp4FileInfo();

        // Try-with-resources closes the IsoFile whether parsing finishes or throws.
        try (IsoFile isoFile = new IsoFile(Mp4FileName)) {
            for (TrackBox trackBox : isoFile.getMovieBox().getBoxes(TrackBox.class)) {
                // The handler type "vide" marks a video track, so audio and other tracks are
                // skipped, and the break keeps only the first video track.
                if ("vide".equals(trackBox.getMediaBox().getHandlerBox().getHandlerType())) {
                    mp4FileInfo.totalframenum =
                            (int) trackBox.getSampleTableBox().getSampleSizeBox().getSampleCount();
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure lands here, including a missing file or a file with no movie box. The
            // object is still returned with whatever was set so far, usually 0 frames.
            Log.e("Mp4StreamParser", "can't read " + Mp4FileName, e);
        }

        return mp4FileInfo;
    }
}
