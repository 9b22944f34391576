/*
 * Two-level bitmap cache keyed by URL. On API 12 and above, a byte-bounded LruCache holds bitmaps
 * up to one eighth of getMaxMemory. Bitmaps it evicts move into the shared soft-reference cache,
 * and getBitmap moves soft hits back into the LRU. Below API 12 only the soft-reference cache is
 * used.
 */
package qc.utillibrary.imageCache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import qc.utillibrary.SystemInfoUtil;

/**
 * 图片缓存
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ImageCacheHelper {
	/**
	 * Set before the constructor body runs, so the LruCache takes this limit; calling
	 * setMaxMemorySize later does not resize the existing cache.
	 */
	private int maxMemorySize = (int) (SystemInfoUtil.getMaxMemory() * 0.125);
	private SoftReferenceImageCacheHelper softReferenceImageCacheHelper;
	private BitmapLruCache lruCache;

	public ImageCacheHelper() {
        if (SystemInfoUtil.isAboveHONEYCOMB_MR1()) {
            lruCache = new BitmapLruCache(maxMemorySize);
        }

        // A single soft-reference cache is shared by every ImageCacheHelper instance.
        softReferenceImageCacheHelper = SoftReferenceImageCacheHelper.getInstance();
    }

	public int getMaxMemorySize() {
		return maxMemorySize;
	}

	public void setMaxMemorySize(int maxMemorySize) {
		this.maxMemorySize = maxMemorySize;
	}

	public void putBitmap(String url, Bitmap bm) {
        if (SystemInfoUtil.isAboveHONEYCOMB_MR1()) {
            lruCache.put(url, bm);
        } else {
            softReferenceImageCacheHelper.put(url, bm);
        }
	}

	public Bitmap getBitmap(String url) {
		Bitmap bm = null;
        if (SystemInfoUtil.isAboveHONEYCOMB_MR1()) {
            bm = lruCache.get(url);
        }

		if (bm == null) {
			bm = softReferenceImageCacheHelper.get(url);
			if (bm != null && SystemInfoUtil.isAboveHONEYCOMB_MR1()) {
				//把软缓存中的值保存到硬缓存中
				lruCache.put(url, bm);
				//软缓存中的值保存到硬缓存中后从软缓存中删除
				softReferenceImageCacheHelper.remove(url);
			}
		}

		return bm;
	}

    private class BitmapLruCache extends LruCache<String, Bitmap> {
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes are counted in bytes by getByteCount, so the limit is compared with the total
            // pixel bytes held.
            return value != null ? value.getByteCount() : 0;
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            // Only capacity evictions fall back to the soft cache; bitmaps replaced by put or
            // removed explicitly are dropped.
            if (evicted) {
                softReferenceImageCacheHelper.put(key, oldValue);
            }
        }
    }
}
