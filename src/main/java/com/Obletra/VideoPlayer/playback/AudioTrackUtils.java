/*
 * Collects representation.c.j from every representation in the audio adaptation sets of a
 * manifest, walking each of its manifest.b() periods in order. Duplicates are kept.
 */
package com.Obletra.VideoPlayer.playback;

import com.Obletra.VideoPlayer.Logger;

import java.util.ArrayList;
import java.util.List;

public class AudioTrackUtils {


    private static String tag = "AudioTrackUtils";


    public static List<String> getMarlinAudioTracks(com.a.a.a.c.a.d manifest) {

        Logger.debug(tag, "getMarlinAudioTracks called");
        // A null manifest returns null, not an empty list, so callers must check for it.
        List<String> tracks = null;

        if (manifest == null) {
            Logger.info(tag, "getMarlinAudioTracks: mpd is null, skipping");
            return tracks;
        }

        tracks = new ArrayList<>();

        for (int i = 0; i < manifest.b(); i++) {

            for (com.a.a.a.c.a.a_2 adaptationSet : manifest.a(i).c) {
                // Adaptation sets of any other type are skipped whole.
                if (adaptationSet.b == 1) { // Audio

                    for (com.a.a.a.c.a.h representation : adaptationSet.c) {
                        tracks.add(representation.c.j);

                    }
                }

            }
        }
        Logger.debug(tag, String.format("getMarlinAudioTracks() returned: %d audio track(s) found", tracks.size()) );

        return tracks;
    }

}
