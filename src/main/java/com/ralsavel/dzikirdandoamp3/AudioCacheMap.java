/*
 * Holds the audio download cache as one CacheItem per remote uri. It implements CacheStore for the
 * code that downloads and plays. Every setter goes through obtainItem, so writing to an unknown
 * uri creates its entry and then notifies the single optional listener. Reads go through getItem,
 * which never adds entries. writeToParcel and CREATOR define the byte layout that AudioCacheSaver
 * persists and AudioCacheLoader reads back, so the two must keep the same field order.
 */
package com.ralsavel.dzikirdandoamp3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache as a map of remote uri to CacheItem. It travels as a Parcelable to the saver
 * service and back from the loader service. The listener does not travel.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * One shared instance that starts with no items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the remote uri, so there is at most one item per uri. HashMap iteration order
     * decides the order in which items are written to a parcel.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Never written to the parcel, so a map rebuilt by CREATOR has no listener until setListener
     * is called.
     */
    private CacheListener listener;

    // Returns the item for the uri, creating it when missing.
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyListener(CacheItem item) {
        if (listener != null) {
            // The listener always gets the uri and the current state, even when only progress,
            // path or the downloaded flag changed.
            listener.onStatusChanged(item.fromUri, item.state);
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown uri yields CacheItem.empty() and is not added, so isCached, getStatus and
        // getPath on it report the empty item's fields.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.ralsavel.dzikirdandoamp3/files/AudioCache";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        CacheItem item = obtainItem(fromUri);
        item.progress = progress;
        notifyListener(item);
    }

    @Override
    public void setItemStatusWithProgress(String fromUri, int progress, CacheItem.CacheState status) {
        CacheItem item = obtainItem(fromUri);
        item.progress = progress;
        item.state = status;
        notifyListener(item);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = obtainItem(fromUri);
        item.state = status;
        notifyListener(item);
    }

    @Override
    public void setItemPath(String fromUri, String path) {
        CacheItem item = obtainItem(fromUri);
        item.path = path;
        notifyListener(item);
    }

    @Override
    public void setItemDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = obtainItem(fromUri);
        item.downloaded = downloaded;
        notifyListener(item);
    }

    @Override
    public boolean hasItem(String fromUri) {
        // True only for uris that a setter has touched or that were read from a parcel; getItem
        // gives no such signal.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    @Override
    public String createPath(String fromUri) {
        // A random UUID file name, so two calls give different paths. Nothing is created on disk
        // or recorded here; a caller stores the result with setItemPath.
        return new File(getCacheDirectory(), UUID.randomUUID().toString()).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout: the item count, then for each item the uri, path, progress, downloaded as 1 or
        // 0, and the state's enum name. CREATOR reads the fields in exactly this order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.fromUri);
            out.writeString(item.path);
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
                // valueOf throws for a state name that no longer exists, and AudioCacheLoader
                // turns that into its ERROR broadcast.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                // If a parcel held the same uri twice, the later item would replace the earlier
                // one.
                map.items.put(item.fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
