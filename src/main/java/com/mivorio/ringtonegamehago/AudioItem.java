package com.mivorio.ringtonegamehago;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: a bundled file (its uri is a file name relative to the playlist's
 * folder in assets), a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of track. The resource array Audio421148_track_types names these constants.
     */
    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri = "";
    public String description = "";
    /** Never null. */
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * An item with every text empty, of type AUDIO.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * A bundled file: a non-empty uri without a scheme.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && schemeEnd(uri) < 0;
    }

    /**
     * An http:// or https:// uri (any case).
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        final String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isCacheable() {
        return isRemote();
    }

    /**
     * The index of the ':' that ends the uri's scheme, or -1 when it has none. A scheme is a letter
     * followed by letters, digits, '+', '-' or '.'.
     */
    private static int schemeEnd(String uri) {
        final int colon = uri.indexOf(':');
        if (colon <= 0 || !Character.isLetter(uri.charAt(0))) {
            return -1;
        }
        for (int n = 1; n < colon; n++) {
            final char c = uri.charAt(n);
            if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) {
                return -1;
            }
        }
        return colon;
    }

    /**
     * The uri trimmed, with its scheme and host (which are case-insensitive) in lower case; "" for
     * null. Example: " HTTP://Example.COM/Song.mp3" gives "http://example.com/Song.mp3".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        final String trimmed = uri.trim();
        final int colon = schemeEnd(trimmed);
        if (colon < 0) {
            return trimmed;
        }
        final StringBuilder sb = new StringBuilder(trimmed.length());
        sb.append(trimmed.substring(0, colon).toLowerCase(Locale.US));
        int rest = colon + 1;
        if (trimmed.startsWith("//", rest)) {
            int hostEnd = trimmed.length();
            for (int n = rest + 2; n < trimmed.length(); n++) {
                final char c = trimmed.charAt(n);
                if (c == '/' || c == '?' || c == '#') {
                    hostEnd = n;
                    break;
                }
            }
            sb.append(trimmed.substring(colon, hostEnd).toLowerCase(Locale.US));
            rest = hostEnd;
        } else {
            sb.append(':');
        }
        sb.append(trimmed.substring(rest));
        return sb.toString();
    }

    /**
     * True when both are null, or both point at the same track (the same normalized uri, ignoring
     * case).
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{title, artist, album, year, uri, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
