/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.c.a;

import android.util.Base64;

import com.a.a.a.b.i;
import com.a.a.a.h.g;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses a DASH manifest (MPD): its duration, periods, adaptation sets by type, their
 * representations' mime type, size, bitrate, frame rate and language, and content protection.
 */
public class e implements g.a<d> {

    private static final Pattern DURATION = Pattern.compile(
            "P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?");

    /**
     * Unlike ExoPlayer's own parser, this one keeps no base URLs and no segment bases, lists or
     * templates. It reads only the duration, the periods, each adaptation set's type and content
     * protection, and each representation's format attributes, so the manifest it returns never
     * says where media chunks live.
     */
    @Override
    public d a(String url, InputStream in) throws IOException {
        Element mpd;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            mpd = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception ex) {
            throw new IOException("Could not parse the manifest " + url, ex);
        }
        if (!"MPD".equals(mpd.getLocalName())) {
            throw new IOException("Not a DASH manifest: " + url);
        }
        List<f> periods = new ArrayList<f>();
        for (Element period : children(mpd, "Period")) {
            List<a_2> sets = new ArrayList<a_2>();
            for (Element set : children(period, "AdaptationSet")) {
                sets.add(adaptationSet(set));
            }
            periods.add(new f(sets));
        }
        return new d(durationMs(mpd.getAttribute("mediaPresentationDuration")), periods);
    }

    private static a_2 adaptationSet(Element set) {
        byte[] initData = initData(set);
        int type = -1;
        List<h> representations = new ArrayList<h>();
        for (Element representation : children(set, "Representation")) {
            String mimeType = attribute(representation, set, "mimeType");
            if (initData == null) {
                initData = initData(representation);
            }
            if (type < 0) {
                String contentType = set.getAttribute("contentType");
                type = trackType(contentType.isEmpty() ? mimeType : contentType);
            }
            representations.add(new h(new i(mimeType,
                    number(representation.getAttribute("bandwidth")),
                    number(attribute(representation, set, "width")),
                    number(attribute(representation, set, "height")),
                    frameRate(attribute(representation, set, "frameRate")),
                    attribute(representation, set, "lang"))));
        }
        return new a_2(type, representations, initData);
    }

    /** Null for a clear element; the pssh box of a protected one, empty when it gives none. */
    private static byte[] initData(Element element) {
        byte[] initData = null;
        // Any ContentProtection element counts, whatever its scheme, and only its pssh bytes are
        // kept. ExoPlayer instead records each element's scheme and the init data for that
        // scheme's UUID.
        for (Element protection : children(element, "ContentProtection")) {
            if (initData == null) {
                initData = new byte[0];
            }
            for (Element pssh : children(protection, "pssh")) {
                initData = Base64.decode(pssh.getTextContent().trim(), Base64.DEFAULT);
            }
        }
        return initData;
    }

    private static int trackType(String contentType) {
        if (contentType.startsWith("video")) {
            return 0;
        }
        return contentType.startsWith("audio") ? 1 : 2;
    }

    /** The representation's own attribute, else its adaptation set's. */
    private static String attribute(Element representation, Element set, String name) {
        String value = representation.getAttribute(name);
        return value.isEmpty() ? set.getAttribute(name) : value;
    }

    private static int number(String value) {
        return value.isEmpty() ? -1 : Integer.parseInt(value);
    }

    private static float frameRate(String value) {
        if (value.isEmpty()) {
            return -1;
        }
        String[] parts = value.split("/");
        return parts.length == 2 ? Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]) : Float.parseFloat(value);
    }

    static long durationMs(String value) {
        Matcher m = DURATION.matcher(value);
        if (value.isEmpty() || !m.matches()) {
            return -1;
        }
        double seconds = 0;
        int[] unit = {86400, 3600, 60, 1};
        for (int group = 1; group <= 4; group++) {
            if (m.group(group) != null) {
                seconds += Double.parseDouble(m.group(group)) * unit[group - 1];
            }
        }
        return Math.round(seconds * 1000);
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && localName.equals(child.getLocalName())) {
                result.add((Element) child);
            }
        }
        return result;
    }
}
