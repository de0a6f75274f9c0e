/*
 * Keeps decoded bitmaps by URL in an LRU cache sized at one sixteenth of the heap. The instance is
 * held weakly, so it lasts only while some caller holds it strongly. After that, getInstance
 * builds a new, empty cache.
 */
package jp.albevel.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.lang.ref.WeakReference;

public final class ImageCache {

	/*
	 * static
	 */
	private static WeakReference<ImageCache> reference;

	public static ImageCache getInstance() {
		ImageCache instance = null;
		if (reference != null) {
			instance = reference.get();
		}
		if (instance == null) {
			instance = new ImageCache();
			reference = new WeakReference<>(instance);
		}
		return instance;
	}

	/*
	 * instance
	 */
	private LruCache<String, Bitmap> cache;

	private ImageCache() {
		// キャッシュサイズ設定
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);//KB
		// The budget is in KB: a 256 MB heap gives 262144 KB and so 16384 KB of cache.
		final int cacheSize = maxMemory / 16;

		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts cost in KB to match the budget. A 1000 by 1000 ARGB_8888 bitmap has
				// 4000-byte rows, and 4000000 / 1024 = 3906 KB. A bitmap under 1 KB counts as 0.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public Bitmap get(String url) {
		return cache.get(url);
	}

	public void put(String url, Bitmap bmp) {
		cache.put(url, bmp);
	}
}
