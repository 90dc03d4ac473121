/*
 * Caches images under arbitrary keys in one static Hashtable, which the first putCached call
 * creates; until then every lookup returns null. clearByMode prunes the table in one of three
 * ways. Mode 1 drops each key that does not start with "ext:li:" and is missing from the in-use
 * set that ImageLoader collects for the given board. Mode 2 drops only "ext:li:" keys, and mode 3
 * drops everything. The singleton holds no state of its own, because every member is static.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 图片处理系统<BR>
 *
 */
public final class ImageCache {

	/** 期望单例进行系统图片缓存 */
	private static ImageCache instance = new ImageCache();

	/** private constructor */
	private ImageCache() {
	}

	/** @return ImageCache 唯一存在的对象 */
	public static ImageCache getInstance() {
		return instance;
	}

	/** 系统图片缓冲区 */
	private static Hashtable cache;

	public static Object getCached(Object key) {
		if (key != null && cache != null) {
			return cache.get(key);
		} else
			return null;
	}

	public static void clearByMode(int mode, Board canvas) {
		try {
			// There is nothing to prune when nothing has been cached yet or the table is empty.
			if (cache == null || cache.isEmpty())
				return;

			Hashtable runningKeys = null;
			// 模式1：收集当前使用中的图片key
			if (mode == 1) {
				// Only mode 1 needs the in-use key set; in every other mode runningKeys stays
				// null.
				runningKeys = ImageLoader.getInstance().collectImageKeys(canvas);
			}

			Enumeration keys = cache.keys();
			Object key = null;
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				boolean isFloatImg = false;
				if (key instanceof String) {
					// Only String keys can carry the "ext:li:" prefix. Mode 1 keeps these keys and
					// mode 2 removes only these.
					isFloatImg = (((String) key).startsWith("ext:li:"));
				}

				if (mode == 1 && !isFloatImg) {// 清除不在使用中的非浮动图片
					boolean notFound = true;
					// When collectImageKeys gives null, notFound stays true, so every key without
					// the prefix is removed.
					if (runningKeys != null) {
						if (runningKeys.containsKey(key))
							notFound = false;
					}
					if (!notFound)
						continue;

					cache.remove(key);
				} else if (mode == 2 && isFloatImg) {// 清除浮动图片
					cache.remove(key);
				} else if (mode == 3) {// 清除所有缓存图片
					cache.remove(key);
				}
			}
			if (runningKeys != null) {
				// The in-use key set is emptied once the pass is over.
				runningKeys.clear();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 放图片缓存
	 * 
	 * @param key Object
	 * @param value Object
	 */
	public static Object putCached(Object key, Object value) {
		// A null key or value is never stored, but the value is still returned, so the caller gets
		// back what it passed in.
		if (key == null || value == null) {
			return value;
		}

		// 如果缓冲区不存在则, 创建一个新的缓存区
		if (cache == null) {
			cache = new Hashtable();
		}

		// 放入缓存池
		cache.put(key, value);

		return value;
	}

	/**
	 * 从缓存中得到图片对象
	 * 
	 * @param key Object
	 * @return Image
	 */
	public static Image getImage(Object key) {
		// 查用户缓存
		if (key == null)
			return null;
		// The cast assumes the value stored under this key is an Image; any other type throws
		// ClassCastException.
		return (Image) getCached(key);
	}
}
