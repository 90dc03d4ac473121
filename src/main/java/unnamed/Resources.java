package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 获取题目、提示文字或其他字符串
 */
public final class Resources {

	private Resources() {
	}
	
	/**
	 * 加载字符串表
	 * @param stream InputStream
	 * @return boolean	True:成功, False:失败
	 */
	private static boolean readStringTable(InputStream stream) {
		// 文件流为空
		if (stream == null)
			return false;

		// 创建读取流
		DataInputStream inputStream = new DataInputStream(stream);

		try {
			int numStrings = 0;
			// Table layout: an int count (must be above 0), a flag byte, then either one UTF
			// string or an int length followed by that many chars, then one short length per
			// string.
			if ((numStrings = inputStream.readInt()) <= 0)
				return false;
			// readUTF limits this form to 65535 encoded bytes.
			if (inputStream.readByte() == 0) // 单字节字符?
			{
				stringData = inputStream.readUTF();
			} else {
				// 读取char数组长度
				int charCount = inputStream.readInt();
				char[] unicodeChars = new char[charCount];
				for (int i = 0; i < charCount; i++)
					unicodeChars[i] = inputStream.readChar();
				stringData = new String(unicodeChars);
			}

			// offsets[0] stays 0 and each entry adds one length. Lengths 3 and 5 give {0, 3, 8},
			// so string 1 is substring(3, 8). Each length is a signed short, so it must not exceed
			// 32767.
			offsets = new int[numStrings + 1];
			for (int i = 0, offset = 0; i < numStrings; i++) {
				offset += inputStream.readShort();
				offsets[i + 1] = offset;
			}
			// The strings are only cut out lazily, by getString.
			strings = new String[numStrings];
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// Both streams are closed on success and on failure alike.
			StringUtil.close(inputStream);
			StringUtil.close(stream);
		}
	}

	/**
	 * 读取字符串
	 * @param id int	字符串序号
	 * @return String
	 */
	public static String getString(int id) {
		// The id must be from 0 to count - 1. The substring is made once and then reused.
		if (strings[id] == null)
			strings[id] = stringData.substring(offsets[id], offsets[id + 1]);
		return strings[id];
	}

	/*
	 * 对 AppConfig 类的包含
	 */

	/**
	 * 获取精灵
	 * @param spriteId String	精灵编号
	 * @return BookmarkEntry
	 */
	public static synchronized BookmarkEntry getSprite(String spriteId) {
		return AppConfig.getEntry(spriteId);
	}

	/**
	 * 存储KeyValue
	 * @param dataChanged Hashtable	键值/对 修改的内容
	 * @return boolean
	 */
	public static synchronized boolean setOptions(Hashtable dataChanged) {
		return AppConfig.setOptions(dataChanged);
	}

	/**
	 * 存储附加数据键值/对
	 * @param dataChanged Hashtable	键值/对 修改的内容
	 * @return boolean
	 */
	public static synchronized boolean storeOptions(Hashtable dataChanged) {
		return AppConfig.storeOptions(dataChanged);
	}

	public static synchronized boolean checkFlag() {
		return AppConfig.hasRecord(AppConfig.recordNames[2]);
	}

	public static boolean isSet(int fid) {
		return AppConfig.isSet(fid);
	}

	public static int readValue(int fid) {
		return AppConfig.readValue(fid);
	}

	/**
	 * 返回图片数量
	 * @return int
	 */
	public static int getCount() {
		return AppConfig.getImageCount();
	}

	/**
	 * 获取指定序号的图片
	 * @param id int		图片序号
	 * @return Image		图片
	 */
	public static final Image getImage(int id) {
		return AppConfig.getImage(id);
	}

	/**
	 * 每个字符串位置在指针中所对应的值<BR>
	 * <CODE>strings[i]</CODE><BR>
	 * 指向对于的字符串<BR>
	 * <CODE>offsets[i]</CODE><BR>
	 * 与字符串在<CODE>stringData</CODE>中的开始位置有关<BR>
	 */
	private static int[] offsets;

	/** 字符串数组 */
	private static String[] strings;

	/** 创建字符串的过程中的中间值 */
	private static String stringData;

	/**
	 * The cache counts as full when either the byte limit or the entry-count limit is reached.
	 */
	private static final boolean isCacheFull() {
		if (currentBytes >= maxBytes || entries.size() >= maxEntries) {
			// 不能超过最大数
			return true;
		} else {
			return false;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * 向缓冲区内添加数据
	 * @param serviceType int			服务类型
	 * @param key Object				键值
	 * @param bytes byte[]				要加入缓冲的数据的字节数组
	 * @param saveTime long				要加入缓冲的有效时间，相对于当前时间的的量值【单位：1ms】
	 * @param tagString String			标签字符串，在使用类别强制刷新的时候，Key在改字符串中的Key的数据将被强制刷新
	 * @return Object[]					加入后的所加入数据的数据
	 */
	public static final Object[] cacheData(int serviceType, Object key, byte[] bytes, long saveTime, String tagString) {
		// 保持对象
		Object[] entryObject;
		// With a non-positive saveTime, the entry is built and returned but never stored or
		// counted. Otherwise expired entries are dropped, then levels 1 to 3 run in turn while the
		// cache stays full. The new entry is stored even if the cache is still full afterwards.
		if (saveTime <= 0) {
			// 新建一个，将不被添加到表里
			entryObject = newEntry(serviceType, bytes, 0, null);
		} else {
			// 开始清除的等级
			int level = 0;

			// 清除不符合要求的数据
			evict(level, false);

			// 数据缓存短缺，进行内存的整理，直到清理出一个足够用的缓存区为止!
			while (isCacheFull()) {
				// 清理完毕，返回
				if (++level > 3)
					break;

				// 随着清理等级的提高，要清理的比率加大，最大清理至无法继续清理为止
				evict(level, false);
			}

			// 新的缓存数据对象
			entryObject = newEntry(serviceType, bytes, saveTime, tagString);

			// currentBytes rises only when the entry is actually stored, matching the decrease in
			// removeEntry; an entry replaced under the same key is taken off first.
			if ((key != null) && (entryObject != null) && (entryObject.length >= 4)) {
				removeEntry(key);

				// 当前缓存量增加
				currentBytes += ((byte[]) entryObject[0]).length;

				// 直接更新 Hashtable 的绑定
				entries.put(key, entryObject);
			}
		}

		return entryObject;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * 判断是否可以进行缓存
	 * @param serviceType int		服务类型
	 * @param bytes byte[]			要加入缓存区的数据的字节数组
	 * @return boolean
	 */
	public static final boolean canCache(int serviceType, byte[] bytes) {
		// 判断是否还有一定的内存空间 ，以及 byte[] 是否为空或者大小不符合规定，都不进行存储
		return Platform.getInstance().totalMemory >= 1000000L
				 && Platform.getInstance().getFreeMemory() >= 262144L
				&& (bytes != null && ((bytes.length != 0) && ((serviceType == 1 && bytes.length < 4096)
						|| (serviceType == 2 && bytes.length < 6144)
						|| (serviceType == 3) || (serviceType == 6 && bytes.length < 10240) || (serviceType == 4))));
	}

	/**
	 * 整理缓存
	 */
	public static final void trimCache() {
		// 清除所有未在使用的缓存
		evict(3, true);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * 清除用户缓存中的数据
	 * @param level int		清除的级别
	 * @param force boolean	为 true 时缓存不满也不提前结束
	 * @return  int 实际清除的数量
	 */
	private static int evict(int level, boolean force) {
		// 计数
		int i = 0;

		// 恢复数据进入堆栈
		Enumeration e = entries.keys();

		// 级别 1 时清除的分代代数上限
		int threshold = -1;

		// 根据 keys 值随机访问，所以这个循环不会进入死循环
		while (e.hasMoreElements()) {
			// 缓存键值
			Long k = (Long) e.nextElement();

			// 缓存条目
			Object[] o = (Object[]) entries.get(k);

			// 缓存信息
			long[] f = (long[]) o[1];

			// 缓存数据是否正在用
			if (((Boolean) o[3]).booleanValue())
				continue;

			// 清除过期的缓存
			switch (level) {
				// Entries marked in use were skipped above at every level. Level 0 removes expired
				// entries and untagged entries used more than 20 times, and it never stops early.
				case 0:{
					// 使用计数
					byte useCount = (byte) (f[1] & 0xFF);

					// 已过期，或没有标签且使用次数过多时移除
					if (f[0] < System.currentTimeMillis() || (o[2] == null && useCount > 20)) {
						// 移除对象
						removeEntry(k);
						// 计数
						i++;
					}

					break;
				}
				// The threshold is computed once per call, halfway between the lowest and highest
				// generation. The lowest is capped at the current generation. For generations 2 to
				// 10, entries at 6 or below are removed.
				case 1:{
					if (threshold == -1) {
						short maxGen = 0;
						short minGen = generation;

						// 查找最大与最小的分代代数
						Enumeration all = entries.elements();

						while (all.hasMoreElements()) {
							long[] el = (long[]) ((Object[]) all.nextElement())[1];
							short gen = (short) ((el[1] >> 16) & 0xFFFF);

							if (maxGen < gen) {
								maxGen = gen;
							}

							if (minGen > gen) {
								minGen = gen;
							}
						}

						// 平均值
						int midGen = minGen + (maxGen - minGen) / 2;

						// 在边界的基础上进行，清除数据
						threshold = midGen >= 0 ? midGen : minGen;
					}

					// The generation sits in bits 16 and up of f[1].
					short gen = (short) ((f[1] >> 16) & 0xFFFF);

					if (gen <= threshold) {
						// 移除对象
						removeEntry(k);

						// 计数
						i++;
					}

					break;
				}
				case 2:{// 移除占用内存大于 2K 的缓存项
					if (((byte[]) o[0]).length > 2048) {
						// 移除对象
						removeEntry(k);
						// 计数
						i++;
					}

					break;
				}
				// Without force the loop stops as soon as the cache is no longer full. trimCache
				// passes force, so every entry not in use is removed.
				case 3:{// 整个链表都清除
						// 移除对象
					removeEntry(k);
					// 计数
					i++;
					break;
				}
				default:
					break;
			}

			// 判断缓存数据是否满了
			if (!isCacheFull() && level !=  0 && !force) {
				// 结束操作
				break;
			}
		}

		// 返回处理的数目
		return i;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * 获得用户缓存
	 * @param key Object		关键字
	 * @return Object[]			查找到的缓存数据
	 */
	public static final Object[] takeCached(Object key) {
		// 判断参数
		if (key == null)
			return null;

		// 获得数据
		Object[] o = (Object[]) entries.get(key);

		// 判断查找结果
		if (o != null) {
			// 缓存信息
			long[] f = (long[]) o[1];

			// 使用计数
			byte useCount = (byte) (f[1] & 0xFF);

			// Tagged entries are returned whatever their age or count. Untagged ones must be
			// unexpired and used at most 20 times. A hit raises the count (capped at 126, for
			// example 5 becomes 6), stamps the current generation so level 1 treats the entry as
			// recent, and marks it in use until releaseEntry.
			if ((o[2] != null)
					|| ((f[0] >= System.currentTimeMillis()) && (useCount <= 20))) {// 数据没有过期
			// 更新使用计数
				((long[]) o[1])[1] = (f[1] & 0xFFFFFF00) | java.lang.Math.min((byte) (useCount + 1), 126);

				// 更新数据的分代代数
				((long[]) o[1])[1] = (f[1] & 0x0000FFFF) | (generation << 16);
				// 数据刷新
				o[3] = new Boolean(true);
			} else {
				// 删除对象
				removeEntry(key);

				// 数据已经处理过了
				o = null;
			}
		}

		// Null is returned for a null key, for a missing key, and for an expired entry, which is
		// also removed.
		return o;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * 从缓存区中清除数据
	 * @param key Object		数据键值
	 */
	private static final void removeEntry(Object key) {
		// 移除对象
		Object[] o;

		// currentBytes is only lowered when the key was present.
		if ((o = (Object[]) entries.remove(key)) != null) {
			// 减去该项占用的数据量
			currentBytes -= ((byte[]) o[0]).length;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * 构造用户缓存<BR>
	 * 其中 f 为一个数组，f[0] 为过期时间的毫秒数， f[1]低位到高位依次为：
	 * 使用计数(低字节)、缓存数据类型(次字节)、分代代数(16 位以上)
	 * @param serviceType int		服务类型
	 * @param bytes byte[]			要保存的数据的字节数组
	 * @param saveTime long			数据保存的时间，相对于当前的时间的毫秒的量值
	 * @param tagString String		数据的标签字符串，强制刷新涉及的含有标签字符串的关键字串的数据
	 * @return Object[] 			返回的保存的数据
	 */
	private static Object[] newEntry(int serviceType, byte[] bytes, long saveTime, String tagString) {
		long[] info = new long[2];

		// 数据的缓存类型与分代代数
		long flags = 0L;

		// The use count starts at 0. For type 2 and generation 3, f[1] is 0x30200.
		flags |= serviceType << 8;
		flags |= generation << 16;

		// 数据的保存时间长度
		info[0] = System.currentTimeMillis() + saveTime; // 过期时间：毫秒
		// With saveTime 0 the entry is already due to expire.
		info[1] = flags; // 其他设置
		
		return new Object[]{
			/* 0 */
			bytes, 
			/* 1 */
			info, 
			/* 2 */
			tagString,
			/* 3 */
			new Boolean(false) // 数据是否正在使用
		};
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * 释放用户缓存
	 * @param key Object		关键字
	 */
	public static final void releaseEntry(Object key) {
		// 判断参数
		if (key == null) {
			// A null key, or a key no longer cached, changes nothing. Otherwise the in-use mark
			// set by takeCached is cleared so evict may remove the entry again.
			return;
		}

		// 获得数据
		Object[] o = (Object[]) entries.get(key);

		// 判断查找结果
		if (o != null) {
			// 备用数据的长度是否计算正确
			if (o.length > 3) {
				// 数据刷新
				o[3] = new Boolean(false);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * 查询字符串中涉及的所有的 key
	 * @param tagString String		标签字符串
	 * @return long[]				跟字符串相关的所有 key
	 */
	public static final long[] findKeys(String tagString) {
		// 是否为空或者为0
		if (StringUtil.isEmpty(tagString)) {
			return new long[0];
		}

		// 生成的 Keys 值
		int i = 0;
		// The array is sized for every entry and trimmed at the end. Keys must be Long, because of
		// the cast below.
		long[] keys = new long[entries.size()];

		// 恢复数据进入堆栈
		Enumeration e = entries.keys();

		// 根据 keys 值随机访问，所以这个循环不会进入死循环

		while (e.hasMoreElements()) {
			// 缓存键值
			Long key = (Long) e.nextElement();

			// 缓存条目
			Object[] o = (Object[]) entries.get(key);

			// 标签字符串
			String tag = (String) o[2];

			// 校验标签字符串是否相关
			if (((((long[]) o[1])[0] >= System.currentTimeMillis()) && tag != null
					&& tagString.indexOf(tag) != -1)) {
				// A match needs an unexpired entry whose tag occurs as a substring of tagString.
				keys[i++] = key.longValue();
			}
		}

		long[] found = new long[i];
		System.arraycopy(keys, 0, found, 0, i);
		return found;
	}

	/**
	 * 将新得到的资源包存到 Record Store 的指定位置
	 * 
	 * @param pack 本次下载到的资源包
	 */
	public static void storeResource(byte[] pack) {
		AppConfig.writeRecord(AppConfig.recordNames[26], pack);
	}

	/**
	 * 从资源包加载数据
	 */
	public static boolean loadPack(byte[] data, boolean isFirstRun) {
		// Pack layout: a UTF name, two version bytes, a section count byte, a UTF dependency
		// string, then typed sections. Any failure returns false, but sections already read stay
		// applied.
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			// 创建读取流
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			// 资源包名
			String packageName = dis.readUTF();
			// 主版本号
			byte majorVersion = dis.readByte();
			// 副版本号
			byte minorVersion = dis.readByte();

			// This is a signed byte, so a count above 127 becomes negative and no section is read.
			byte typeCount = dis.readByte();
			String depends = dis.readUTF();

			for (int i = 0; i < typeCount; i++) {
				byte type = dis.readByte();
				switch (type) {
					case 0 : {
						byte[] table = new byte[dis.readInt()];
						dis.readFully(table);
						readStringTable(new ByteArrayInputStream(table));

						// String 429 must parse as a short; otherwise languageId is 0.
						AppMidlet.languageId = readVersion();
						// 重新装载反馈的Url
						CacheManager.feedbackUrl = Resources.getString(432);
						// 在没有读过配置文件的上次的语言信息的情况下才读
						if (!isFirstRun  && !AppConfig.languageFromConfig ) {
							AppMidlet.languageText = AppConfig.language = Resources.getString(426);
						}
						
						CacheManager.urlSuffixes = StringUtil.split(Resources.getString(431), ",");
						CacheManager.urlPrefixes = StringUtil.split(Resources.getString(430), ",");

						AppConfig.stringCache = null;

						AppConfig.refresh();
						break;
					}
					case 1 : {
						readNamedBlobs(dis);
						break;
					}
					case 2 : {
						// The section length is read and ignored.
						dis.readInt();
						Resources.locale = dis.readUTF();
						break;
					}
					default :
						// Unknown section types are skipped using their int length prefix.
						dis.skip(dis.readInt());
				}
			}
			return true;
		} catch (Throwable err) {
			return false;
		} finally {
			StringUtil.close(bais);
			StringUtil.close(dis);
		}
	}

	/**
	 * 读取具名的资源文件到内存
	 * 
	 * @param dis DataInputStream
	 * @throws IOException
	 */
	private static void readNamedBlobs(DataInputStream dis) throws IOException {
		dis.readInt();
		int count = dis.readShort();
		// The whole blob table is replaced, not merged.
		namedBlobs = new Hashtable(count);
		for (int i = 0; i < count; i++) {
			String name = dis.readUTF();
			byte[] buffer = new byte[dis.readInt()];
			dis.readFully(buffer);
			namedBlobs.put(name, buffer);
		}
		byte[] nav = (byte[]) namedBlobs.get("navi");
		if (nav != null) {
			defaultNavData = StringUtil.fromBytes(nav);
		}
	}

	/**
	 * 载入本地存储的资源包
	 */
	public static boolean loadResourcePack() {
		boolean isFirstRun = false;
		try {
			// A pack saved by storeResource in this record comes first. The bundled /r.pk is used
			// only when none is stored, and only then does isFirstRun become true.
			byte[] data = AppConfig.readRecord(AppConfig.recordNames[26]);
			if (data == null) {
				// 加载预置资源
				data = StringUtil.loadResource("/r.pk", WebClient.instance);
				isFirstRun = true;
			}
			return loadPack(data, isFirstRun);
		} catch (Exception e) {
		}
		return false;
	}

	private static short readVersion() {
		short version = 0;
		try {
			version = Short.parseShort(Resources.getString(429));
		} catch (Exception e) {
		}
		return version;
	}
	
	/**
	 * Keys must be Long, because evict and findKeys cast them.
	 */
	private static Hashtable entries = new Hashtable();
	
	/**
	 * 最大的缓存数据量
	 */
	public static int maxBytes = 51200;
	
	/**
	 * 当前的缓存数据量
	 */
	private static int currentBytes = 0;

	/**
	 * 最大缓存数据条数
	 */
	public static byte maxEntries = 50;
	
	/**
	 * unvisited generation
	 */
	public static short generation = 0;

	public static Hashtable namedBlobs = new Hashtable();
	
	/**
	 * 当前的语言
	 */
	public static String locale = null;
	
	/** Name of the record that keeps the update-service cache table between runs. */
	private static final String CACHE_RECORD = "cachetable";

	/**
	 * Default speed-dial slots for a first run, read from the pack's named blob "navi": five
	 * comma-separated fields per slot (title, url, icon, type, connect type). NavigationBar drops
	 * it after its first load.
	 */
	public static String defaultNavData = null;

	/**
	 * Fills the table with the entries stored by save, keyed by name. Without a stored table the
	 * table is left as it is; a damaged record ends the read and keeps the entries read so far.
	 */
	public static void load(Hashtable table) {
		byte[] data = AppConfig.readRecord(CACHE_RECORD);
		if (table == null || data == null) {
			return;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				String key = dis.readUTF();
				BookmarkEntry entry = new BookmarkEntry();
				entry.id = dis.readShort();
				entry.type = dis.readByte();
				entry.form = dis.readByte();
				entry.packed = dis.readBoolean();
				entry.interval = dis.readInt();
				entry.name = readOptionalUTF(dis);
				entry.value = readOptionalUTF(dis);
				if (dis.readBoolean()) {
					entry.info = new Object[] { readOptionalUTF(dis), new Long(dis.readLong()), readOptionalUTF(dis) };
				}
				int length = dis.readInt();
				if (length >= 0) {
					byte[] bytes = new byte[length];
					dis.readFully(bytes);
					entry.data = bytes;
				}
				table.put(key, entry);
			}
		} catch (IOException e) {
		} finally {
			StringUtil.close(dis);
		}
	}

	/**
	 * Stores the cache table (String key to BookmarkEntry) in its record. Only byte[] payloads are
	 * kept; other payloads are rebuilt from the server. Returns false when writing fails.
	 */
	public static boolean save(Hashtable table) {
		if (table == null) {
			return false;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		try {
			dos.writeInt(table.size());
			Enumeration keys = table.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				BookmarkEntry entry = (BookmarkEntry) table.get(key);
				dos.writeUTF(key);
				dos.writeShort(entry.id);
				dos.writeByte(entry.type);
				dos.writeByte(entry.form);
				dos.writeBoolean(entry.packed);
				dos.writeInt(entry.interval);
				writeOptionalUTF(dos, entry.name);
				writeOptionalUTF(dos, entry.value);
				Object[] info = entry.info;
				dos.writeBoolean(info != null);
				if (info != null) {
					writeOptionalUTF(dos, (String) info[0]);
					dos.writeLong(info[1] == null ? 0 : ((Long) info[1]).longValue());
					writeOptionalUTF(dos, info.length > 2 ? (String) info[2] : null);
				}
				if (entry.data instanceof byte[]) {
					byte[] data = (byte[]) entry.data;
					dos.writeInt(data.length);
					dos.write(data);
				} else {
					dos.writeInt(-1);
				}
			}
			dos.flush();
			return AppConfig.writeRecord(CACHE_RECORD, bytes.toByteArray());
		} catch (IOException e) {
			return false;
		} finally {
			StringUtil.close(dos);
			StringUtil.close(bytes);
		}
	}

	/** Drops the stored cache table, so the next start does not read a table that failed to save. */
	public static void clear() {
		AppConfig.deleteRecord(CACHE_RECORD);
	}

	private static String readOptionalUTF(DataInputStream dis) throws IOException {
		return dis.readBoolean() ? dis.readUTF() : null;
	}

	private static void writeOptionalUTF(DataOutputStream dos, String text) throws IOException {
		dos.writeBoolean(text != null);
		if (text != null) {
			dos.writeUTF(text);
		}
	}

	/**
	 * The built-in record of an "ext:lp:" page: the pack's named blob of that key, wrapped as an
	 * unpacked record node whose data CacheManager.readRecordBytes returns as-is. Null when the
	 * pack has no such blob.
	 */
	public static BookmarkEntry loadRecord(String key) {
		byte[] data = (byte[]) namedBlobs.get(key);
		if (data == null) {
			return null;
		}
		BookmarkEntry entry = new BookmarkEntry();
		entry.name = key;
		entry.data = data;
		entry.form = 0;
		entry.packed = false;
		return entry;
	}

	/**
	 * True when data holds a resource pack whose header reads through (name, version, section
	 * count, dependency) and that has at least one section. isFirstRun has loadPack's meaning
	 * and does not change the check.
	 */
	public static boolean isValid(byte[] data, boolean isFirstRun) {
		if (data == null || data.length == 0) {
			return false;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			dis.readUTF();
			dis.readByte();
			dis.readByte();
			byte typeCount = dis.readByte();
			dis.readUTF();
			return typeCount > 0;
		} catch (IOException e) {
			return false;
		} finally {
			StringUtil.close(dis);
		}
	}

	/** Loads a pushed resource pack and keeps it in RMS for the next start when it loads. */
	public static void apply(byte[] data) {
		if (loadPack(data, false)) {
			storeResource(data);
		}
	}

	/**
	 * Loads the interface strings of language n of the language list: the pack's blob
	 * "strings&lt;n&gt;" holds that language's string table (the layout of section 0), and its code
	 * (entry 3n of loadLangList: code, display name, one more field per language) becomes the
	 * current language. Returns false, keeping the current
	 * strings, when the pack has no table for it.
	 */
	public static boolean load(int n) {
		Object blob = namedBlobs == null ? null : namedBlobs.get("strings" + n);
		if (!(blob instanceof byte[]) || !readStringTable(new ByteArrayInputStream((byte[]) blob))) {
			return false;
		}
		String[] langs = loadLangList();
		if (langs != null && n >= 0 && 3 * n < langs.length) {
			AppMidlet.languageText = AppConfig.language = langs[3 * n];
		}
		AppConfig.stringCache = null;
		AppConfig.refresh();
		return true;
	}

	/**
	 * 加载语言表
	 * @return String[]
	 */
	public static String[] loadLangList() {
		byte[] data = CacheManager.readRecordBytes(AppConfig.getEntry("lange_list"));
		// Null is returned when there is no data or at most one byte of it.
		if (data == null || data.length <= 1)
			return null;
		
		String langString = StringUtil.fromBytes(data);
		return StringUtil.split(langString, ",");
	}

	/**
	 * Number of colour themes: the pack's blobs "theme0", "theme1"... in a row. Without any, the
	 * palette of the blob "colors" is the one theme (index 0).
	 */
	public static int themeCount() {
		int count = 0;
		while (namedBlobs != null && namedBlobs.get("theme" + count) instanceof byte[]) {
			count++;
		}
		return count > 0 ? count : 1;
	}

	/**
	 * Resolves a theme index against the pack's themes and loads that theme's palette (big-endian
	 * ints) into AppConfig.palette; an index out of range falls back to theme 0, and a pack without
	 * any palette gives the built-in one (AppConfig.defaultPalette). Returns the index used.
	 */
	public static int resolveTheme(int index) {
		if (index < 0 || index >= themeCount()) {
			index = 0;
		}
		Object blob = namedBlobs == null ? null : namedBlobs.get("theme" + index);
		if (!(blob instanceof byte[]) && namedBlobs != null) {
			blob = namedBlobs.get("colors");
		}
		if (!(blob instanceof byte[])) {
			AppConfig.defaultPalette(AppConfig.palette);
			return index;
		}
		byte[] b = (byte[]) blob;
		int n = Math.min(AppConfig.palette.length, b.length / 4);
		for (int i = 0; i < n; i++) {
			AppConfig.palette[i] = ((b[4 * i] & 0xff) << 24) | ((b[4 * i + 1] & 0xff) << 16)
					| ((b[4 * i + 2] & 0xff) << 8) | (b[4 * i + 3] & 0xff);
		}
		return index;
	}
}
