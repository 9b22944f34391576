/*
 * Process-wide map from URL to soft references to bitmaps, so the garbage collector can reclaim
 * images under memory pressure. getInstance creates the single instance lazily. get returns null
 * both for unknown URLs and for bitmaps already collected, and such stale entries stay in the map
 * until they are overwritten or removed.
 */
package qc.utillibrary.imageCache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class SoftReferenceImageCacheHelper {
	private static SoftReferenceImageCacheHelper softReferenceImageCacheHelper;
    private final Map<String, SoftReference<Bitmap>> cacheMap = new HashMap<String, SoftReference<Bitmap>>();

    public static SoftReferenceImageCacheHelper getInstance() {
        if (softReferenceImageCacheHelper == null) {
            softReferenceImageCacheHelper = new SoftReferenceImageCacheHelper();
        }
        return softReferenceImageCacheHelper;
    }

	private SoftReferenceImageCacheHelper() {}

	public void put(String url, Bitmap bm) {
		SoftReference<Bitmap> soft = new SoftReference<Bitmap>(bm);
		cacheMap.put(url, soft);
	}

	public Bitmap get(String url) {
		Bitmap bm = null;
		SoftReference<Bitmap> soft = cacheMap.get(url);
		if (soft != null) {
			bm = soft.get();
		}

		return bm;
	}

	public void remove(String url) {
		cacheMap.remove(url);
	}
}
