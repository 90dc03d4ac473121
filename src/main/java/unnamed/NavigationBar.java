/*
 * Keeps the browser's quick-access grid of navigation slots, each an Object[7] in slots, where
 * pinned entries (type 1) keep their position and unpinned ones (type 0) are ranked by visit
 * frequency and shifted around them. Only the first capacity positions are shown and hold an entry
 * in the icon cache cachedEntries; entries placed into that range get their cache index from
 * assignCacheSlot, which reuses, restores from recentlyRemoved or overwrites cache entries and
 * queues urls awaiting icons in recentUrls. load fills slots once from record 9, or from the
 * default string when there is no record, and save writes the same layout back. drawGrid and
 * paintSlot draw the grid, while writeNavPage builds the add and edit forms that parseNavForm
 * reads back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NavigationBar {
	/**
	 * Two columns of text cells, chosen for screens narrower than 240 pixels; LAYOUT_WIDE is the
	 * four-column icon grid.
	 */
	private static final byte LAYOUT_NARROW = 1;
	private static final byte LAYOUT_WIDE = 2;

	// Slot entry layout: {cache index, cache state, type, frequency, title, url, connect type}
	private static final int SLOT_IDX_CACHE_STATE = 1;
	private static final int SLOT_IDX_TYPE = 2;
	private static final int SLOT_IDX_FREQUENCY = 3;
	private static final int SLOT_IDX_TITLE = 4;
	private static final int SLOT_IDX_URL = 5;

	/**
	 * Offset of the icon inside its 46-pixel frame in the wide layout, (46 - 40) / 2 = 3; it stays
	 * 0 in the narrow layout.
	 */
	private static byte iconMargin = 0;

	/**
	 * Created when the class loads; the constructor reads the screen width and the record store
	 * through AppMidlet.getInstance(), so that instance must already be usable.
	 */
	private static final NavigationBar instance = new NavigationBar();

	private byte layoutMode = LAYOUT_NARROW;
	/**
	 * Number of leading slots shown in the grid and the menu: 4 in the narrow layout, pageSize or
	 * capacity in the wide one, depending on pinned entries or the page count setting.
	 */
	private byte visibleCount;
	private byte pageSize;
	/**
	 * Cell width and height in pixels: text cell size in the narrow layout, 40 by 40 icons in the
	 * wide one.
	 */
	public short[] itemSize;
	// Cache entry layout: {icon bytes, unused, url}
	private Vector cachedEntries;

	/**
	 * Up to four cache entries that lost their cache position while holding an icon, oldest first;
	 * assignCacheSlot takes one back when its url returns, so its icon bytes are reused.
	 */
	private Vector recentlyRemoved;

	/**
	 * Size of the shown and cached range, pageSize * 2 = 8; positions beyond it, up to 25 in all,
	 * hold lower-ranked entries with no cache entry.
	 */
	private byte capacity;
	private Vector slots;
	/**
	 * cachedEntries and recentlyRemoved are created only when this is true.
	 */
	private boolean cacheEnabled = true;
	/**
	 * Time of the last frequency decay, kept in the record; load moves it to now once at least a
	 * whole day has passed.
	 */
	private long lastUpdate;
	/**
	 * Set by load even when reading fails, so the record is read once until reset clears it.
	 */
	private boolean loaded = false;
	/**
	 * Load counter kept in the record; checkAndWarn shows its hint only while this is at most 5.
	 */
	private byte loadCount = 1;
	/**
	 * Limits the hint of checkAndWarn to once per run.
	 */
	private boolean warned = false;

	/**
	 * addRecentUrl queues nothing while this is 0.
	 */
	public byte selectedIndex = -1;
	public String currentUrl;

	private CacheManager cacheManager = AppMidlet.getInstance().getCacheManager();
	/**
	 * Urls of entries whose icons are marked pending (cache state 3), at most 25, matched by exact
	 * string rather than through normalizeUrl.
	 */
	public Vector recentUrls = new Vector(25);
	public static final String[] imageExtensions = {"png", "gif"};

	public byte state = 0;
	// Server-sent address and flag for the navigation icons (keys navi_icon_addr / navi_icon_flag).
	public String iconAddr;
	public byte iconFlag = -1;
	public long lastCheckTime = 0;
	public long lastSyncTime = 0;
	public long refreshInterval = 60000L;

	/**
	 * Form element id of the connect-type checkbox, used when building the form and when syncing
	 * the box in buildSlotForm.
	 */
	private static final int MASK_CONNECT_TYPE = 200;

	/**
	 * Style property ids passed to CssStyle.set in drawGrid.
	 */
	private static final int PROP_PADDING_TOP = 38;
	private static final int PROP_MARGIN_RIGHT = 23;

	/**
	 * Record type of grid cells; readSelectedIndex recognises a focused cell by this first byte.
	 */
	private static final int RECORD_SLOT = 54;
	private static final int PROP_TEXT_ALIGN = 16;
	private static final int PROP_PADDING_BOTTOM = 40;

	private NavigationBar() {
		int width = AppMidlet.getInstance().getWidth();
		this.itemSize = new short[2];
		// Narrow layout, two text cells per row. Example: screenWidth 176 and a space 3 pixels
		// wide give 176 / 2 - 2 - 2 - 3 = 81 pixels; a font 12 pixels high is raised to 14, giving
		// rows of 18.
		if(width < 240) {
			int fontHeight = StringUtil.fontHeight(AppMidlet.uiFont);
			if(fontHeight <= 14) {
				fontHeight = 14;
			}
			int rowHeight = fontHeight + 4;
			this.layoutMode = LAYOUT_NARROW;
			int cellWidth = AppMidlet.getInstance().screenWidth / 2 - 2 - 2 - StringUtil.charWidth(AppMidlet.uiFont, ' ');
			this.itemSize[0] = (short)cellWidth;
			this.itemSize[1] = (short)rowHeight;
		} else {
			this.itemSize[0] = 40;
			this.itemSize[1] = 40;
			iconMargin = (byte)((46 - this.itemSize[0]) / 2);
			this.layoutMode = LAYOUT_WIDE;
		}

		this.pageSize = 4;
		this.visibleCount = this.pageSize;
		this.capacity = (byte)(this.pageSize << 1);
		// The cache needs the wide layout and more than 0xB400 (46080) free bytes in the store; if
		// the query throws, the initial true stays.
		boolean enableCache = true;
		try {
			enableCache = AppConfig.openStore().getSizeAvailable() > 0xB400 && this.layoutMode == LAYOUT_WIDE;
		} catch (Exception e) {
		} finally {
			AppConfig.closeStore(null);
		}

		this.cacheEnabled = enableCache;
		if(this.cacheEnabled) {
			this.cachedEntries = new Vector(this.capacity);
			this.recentlyRemoved = new Vector(4);
		}

		this.slots = new Vector(25);

		// Pre-fills the shown range with nulls so setElementAt works on any index below capacity;
		// later entries are appended.
		for(int i = 0; i < this.capacity; ++i) {
			this.slots.addElement(null);
		}

	}

	/**
	 * Picks the fallback image by layout: kind 0 gives 47 or 50, kind 2 gives 48 or 52, any other
	 * kind 48 or 51, the first of each pair in the wide layout.
	 */
	private Image loadIcon(int kind) {
		byte imageId = 0;
		if(kind == 0) {
			imageId = this.layoutMode == LAYOUT_WIDE?(byte)47:(byte)50;
		} else {
			switch(kind) {
			case 2:
				imageId = this.layoutMode == LAYOUT_WIDE?(byte)48:(byte)52;
				break;
			default:
				imageId = this.layoutMode == LAYOUT_WIDE?(byte)48:(byte)51;
			}
		}

		return Resources.getImage(imageId);
	}

	private Object[] findEntry(String url) {
		for(int i = 0; i < this.slots.size(); ++i) {
			Object[] slot;
			if((slot = (Object[])this.slots.elementAt(i)) != null && normalizeUrl(url).equals(normalizeUrl((String)slot[SLOT_IDX_URL]))) {
				return slot;
			}
		}

		return null;
	}

	/**
	 * Null when the position holds no slot; elementAt still throws for an index outside the
	 * vector.
	 */
	private Object getValue(int index, int field) {
		Object[] slot;
		return (slot = this.getSlot(index)) != null? slot[field]:null;
	}

	/**
	 * Finds where an unpinned entry ranks: the first empty slot, or the first unpinned slot whose
	 * frequency is not above the entry's, stepping over pinned and type 2 slots. Returns -1 when
	 * the entry itself is met first, so it already ranks where it is, or when nothing fits.
	 * Example: [pinned, unpinned 5, unpinned 2, null] with frequency 3 gives 2, with frequency 7
	 * gives 1.
	 */
	private int findInsertIndex(Object[] entry) {
		for(int i = 0; i < this.slots.size(); ++i) {
			Object[] slot = (Object[])this.slots.elementAt(i);
			if(entry == slot) {
				return -1;
			}

			if(slot == null || ((Byte)slot[SLOT_IDX_TYPE]).byteValue() == 0 && ((Integer)entry[SLOT_IDX_FREQUENCY]).intValue() >= ((Integer)slot[SLOT_IDX_FREQUENCY]).intValue()) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Puts entry at index, appending when index equals the size, then pushes the displaced entry
	 * down through unpinned slots, each taking the next unpinned position, so pinned slots never
	 * move.
	 */
	private void insertEntry(Object[] entry, int index) {
		Object[] displaced = null;
		if(index == this.slots.size()) {
			this.slots.addElement(entry);
		} else {
			displaced = (Object[])this.slots.elementAt(index);
			this.slots.setElementAt(entry, index);
		}

		Object[] evicted = null;
		if(displaced != null) {
			int next = index + 1;
			int size = this.slots.size();
			// When index is the last position and the vector holds fewer than 25, the displaced
			// entry is simply appended; at 25 a displaced last entry has nowhere to go and is
			// dropped.
			if(next != size || size >= 25) {
				// shift the unpinned entries down until a free slot or the entry itself is reached
				for(; next < size; ++next) {
					Object[] current;
					if((current = (Object[])this.slots.elementAt(next)) == null) {
						this.slots.setElementAt(displaced, next);
						break;
					}

					if(((Byte)current[SLOT_IDX_TYPE]).byteValue() == 0) {
						Object[] moved = displaced;
						displaced = current;
						// The entry landing on position capacity has just left the shown range; it
						// is kept as evicted so the inserted entry can take over its cache
						// position.
						if(next == this.capacity) {
							evicted = moved;
						}

						this.slots.setElementAt(moved, next);
						// Reaching the entry's own old position ends the chain, because moving the
						// entry up freed that spot.
						if(current == entry) {
							break;
						}

						// At the end of a vector below 25 the last displaced entry is appended
						// rather than lost.
						if(next == size - 1 && size < 25) {
							this.slots.addElement(displaced);
						}
					}
				}
			} else {
				this.slots.addElement(displaced);
			}
		}

		// Runs after the shift so the evicted entry is known.
		this.assignCacheSlot(entry, index, evicted);
	}

	/**
	 * Gives the entry a cache index and state. Outside the shown range it gets index -2 and state
	 * 0. Inside it, stored state 2 is kept; otherwise the url's existing cache entry is reused
	 * (state 1 with an icon), one is taken back from recentlyRemoved (state 1), or a new empty one
	 * is made (state 3 and queued when pinned, else 0). A new or restored entry is appended while
	 * the cache holds fewer than capacity, else overwrites the evicted entry's position or the
	 * first one no shown slot uses.
	 */
	private void assignCacheSlot(Object[] entry, int index, Object[] evicted) {
		// storedState starts at 1 so an unset state never counts as 2.
		byte cacheState = 0;
		byte storedState = 1;
		int cacheIndex = -2;
		if(index < this.capacity) {
			String url = entry[SLOT_IDX_URL].toString();
			if(this.cacheEnabled && (entry[SLOT_IDX_CACHE_STATE] == null || (storedState = ((Byte)entry[SLOT_IDX_CACHE_STATE]).byteValue()) != 2)) {
				if((cacheIndex = indexOfUrl(this.cachedEntries, url)) < 0) {
					int removedIndex;
					Object[] cached;
					if((removedIndex = indexOfUrl(this.recentlyRemoved, url)) < 0) {
						cached = new Object[]{null, null, url};
						if(((Byte)entry[SLOT_IDX_TYPE]).byteValue() == 1) {
							cacheState = 3;
							this.addRecentUrl(url);
						}
					} else {
						cacheState = 1;
						cached = (Object[])this.recentlyRemoved.elementAt(removedIndex);
						this.recentlyRemoved.removeElementAt(removedIndex);
					}

					if(this.cachedEntries.size() >= this.capacity) {
						if(evicted == null) {
							// reuse the first cache entry no visible slot refers to
							for(int i = 0; i < this.cachedEntries.size(); ++i) {
								Object[] candidate = (Object[])this.cachedEntries.elementAt(i);
								boolean unused = true;

								for(int j = 0; j < this.capacity; ++j) {
									Object[] slot = (Object[])this.slots.elementAt(j);
									if(candidate != null && slot != null && normalizeUrl((String)candidate[2]).equals(normalizeUrl((String)slot[SLOT_IDX_URL]))) {
										unused = false;
									}
								}

								if(unused) {
									cacheIndex = i;
									break;
								}
							}
						} else {
							cacheIndex = ((Integer)evicted[0]).intValue();
							// The evicted entry's url leaves the pending queue when it was marked
							// pending.
							if(((Byte)evicted[SLOT_IDX_CACHE_STATE]).byteValue() == 3) {
								this.removeRecentUrl(evicted[SLOT_IDX_URL].toString());
							}
						}

						Object[] replaced;
						if((replaced = (Object[])this.cachedEntries.elementAt(cacheIndex))[0] != null) {
							// An overwritten cache entry with an icon moves to recentlyRemoved,
							// which keeps at most four, dropping the oldest first.
							if(this.recentlyRemoved.size() >= 4) {
								this.recentlyRemoved.removeElementAt(0);
							}

							this.recentlyRemoved.addElement(replaced);
						}

						this.cachedEntries.setElementAt(cached, cacheIndex);
					} else {
						cacheIndex = this.cachedEntries.size();
						this.cachedEntries.addElement(cached);
					}
				} else if(((Object[])this.cachedEntries.elementAt(cacheIndex))[0] != null) {
					cacheState = 1;
				}
			} else if(storedState == 2) {
				cacheState = 2;
			}
		}

		entry[0] = new Integer(cacheIndex);
		entry[SLOT_IDX_CACHE_STATE] = new Byte(cacheState);
	}

	/**
	 * Position of the first cache entry whose url (element 2) matches after normalizeUrl, or -1.
	 */
	private static int indexOfUrl(Vector entries, String url) {
		for(int i = 0; i < entries.size(); ++i) {
			if(normalizeUrl(url).equals(normalizeUrl(((Object[])entries.elementAt(i))[2].toString()))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Fills slots from Resources.defaultNavData when no record exists. Each entry gets frequency 1
	 * and cache state 1, and its cache index is the cache size before its own icon entry is
	 * appended, so both lists line up; without the cache the index is -1.
	 */
	private void loadFromString() {
		String[] parts = StringUtil.split(Resources.defaultNavData, ",");
		int slotIndex = 0;
		int pinnedCount = 0;
		boolean pinnedBeyondPage = false;

		// each default entry has five fields: title, url, icon data, type, connect type
		for(int i = 0; i < parts.length; i += 5) {
			// An empty title leaves the slot null but still uses up a position.
			if(StringUtil.isNotEmpty(parts[i])) {
				byte type = (byte)StringUtil.parseInt(parts[i + 3]);
				if(type == 1) {
					if(slotIndex >= this.pageSize) {
						pinnedBeyondPage = true;
					}

					++pinnedCount;
				}

				Object[] slot = new Object[]{new Integer(this.cacheEnabled?this.cachedEntries.size():-1), new Byte((byte)1), new Byte(type), new Integer(1), parts[i], parts[i + 1], new Byte((byte)StringUtil.parseInt(parts[i + 4]))};
				this.slots.setElementAt(slot, slotIndex);
				if(this.cacheEnabled) {
					byte[] icon;
					// An icon that does not decode to a valid image is stored as null and the slot
					// marked uncached.
					if(!StringUtil.isValidImage(icon = toBytes(parts[i + 2]))) {
						icon = null;
						slot[SLOT_IDX_CACHE_STATE] = new Byte((byte)0);
					}

					Object[] cached = new Object[]{icon, null, parts[i + 1]};
					this.cachedEntries.addElement(cached);
				}
			}

			++slotIndex;
		}

		// Both pages are shown in the wide layout when at least four defaults are pinned or one is
		// pinned beyond the first page, such as at position 5.
		if(this.layoutMode == LAYOUT_WIDE && (pinnedCount >= 4 || pinnedBeyondPage)) {
			this.visibleCount = this.capacity;
		}

	}

	/**
	 * Returns null when decoding throws.
	 */
	private static byte[] toBytes(String text) {
		try {
			return StringUtil.decode(text.toCharArray());
		} catch (Exception e) {
			return null;
		}
	}

	// Lower-cases the url and strips the trailing slash, the ":80" port and the scheme.
	private static String normalizeUrl(String url) {
		String result;
		if((result = url.trim().toLowerCase()).endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}

		int portIndex;
		if((portIndex = result.indexOf(":80")) > 0) {
			result = new StringBuffer().append(result.substring(0, portIndex)).append(result.substring(portIndex + 3)).toString();
		}

		int httpIndex;
		if((httpIndex = result.indexOf("http://")) >= 0) {
			return result.substring(httpIndex + "http://".length());
		}

		int httpsIndex;
		if((httpsIndex = result.toLowerCase().indexOf("https://")) >= 0) {
			return result.substring(httpsIndex + "https://".length());
		}

		return result;
	}

	/**
	 * Removes each unpinned entry before the first empty slot and dequeues its url, leaving pinned
	 * entries in place and gaps where the others were; nothing is saved. Like the other changes
	 * here it bumps the current item's changeCount and calls invalidate(114).
	 */
	public final void clearTemporary() {
		for(int i = 0; i < this.slots.size(); ++i) {
			Object[] slot;
			if((slot = (Object[])this.slots.elementAt(i)) == null) {
				break;
			}

			if(((Byte)slot[SLOT_IDX_TYPE]).byteValue() == 0) {
				this.removeRecentUrl((String)slot[SLOT_IDX_URL]);
				this.slots.setElementAt(null, i);
			}
		}

		++AppMidlet.getInstance().currentTab().getCurrentItem().changeCount;
		AppMidlet.getInstance().invalidate(114);
	}

	/**
	 * Empties position index and closes the gap: each later unpinned entry moves into the last
	 * freed position while pinned ones stay, up to the first empty slot, and the final freed
	 * position is set to null. Example: [P, U1, U2, P, U3, null] with index 1 becomes [P, U2, U3,
	 * P, null, null].
	 */
	private void removeAt(int index, boolean forgetUrl, Object[] evicted) {
		Object[] removed = (Object[])this.slots.elementAt(index);
		if(forgetUrl) {
			this.removeRecentUrl((String)removed[SLOT_IDX_URL]);
		}

		this.slots.setElementAt(null, index);
		int gap = index;

		for(int i = index + 1; i < this.slots.size(); ++i) {
			Object[] slot;
			if((slot = (Object[])this.slots.elementAt(i)) == null) {
				break;
			}

			if(((Byte)slot[SLOT_IDX_TYPE]).byteValue() == 0) {
				this.slots.setElementAt(slot, gap);
				gap = i;
				if(i == this.capacity) {
					this.assignCacheSlot(slot, i, evicted != null?evicted:removed);
				}
			}
		}

		if(gap != index) {
			this.slots.setElementAt(null, gap);
		}

		++AppMidlet.getInstance().currentTab().getCurrentItem().changeCount;
		AppMidlet.getInstance().invalidate(114);
	}

	/**
	 * Lists the shown slots as numbered titles such as "1. title", the first one marked by the
	 * value 1 in its int array.
	 */
	public final void showMenu() {
		Vector items = new Vector(this.visibleCount);

		for(int i = 0; i < this.visibleCount; ++i) {
			Object[] item;
			items.addElement(item = new Object[]{new StringBuffer().append(i + 1).append(".").append(" ").append(StringUtil.displayText(this.getTitle(i))).toString(), null, new int[]{i == 0?1:0}});
		}

		PageStack.openVectorPage(items, 16);
	}

	/**
	 * Copies the selected bookmark of the current tab, whose controller must be a Bookmarks, into
	 * position index; entries with flag 2 are ignored and flag 16 gives connect type 1. An empty
	 * position gets a new pinned slot, an occupied one is rewritten; message 76 reports success
	 * and 261 a refusal, such as a url that another slot already holds.
	 */
	public final void saveAt(int index) {
		AppMidlet midlet;
		BookmarkEntry selected;
		if((selected = ((Bookmarks)(midlet = AppMidlet.getInstance()).currentTab().getCurrentItem().controller).getSelected()) != null && !StringUtil.hasFlag(selected.type, 2)) {
			int connectType = StringUtil.hasFlag(selected.type, 16)?1:0;
			if(this.slots.elementAt(index) == null) {
				if(this.addSlot(index, selected.name, selected.value, (byte)connectType)) {
					midlet.showMessage(Resources.getString(76));
					return;
				}
			} else if(this.updateSlot(index, selected.name, selected.value, (byte)connectType)) {
				midlet.showMessage(Resources.getString(76));
				return;
			}

			midlet.showMessage(Resources.getString(261));
		}
	}

	/**
	 * Wide layout shows navPageCount pages of four, so 2 pages give 8 slots; narrow is always 4.
	 */
	public final void updateVisibleCount(boolean relayout) {
		this.visibleCount = this.isLargeLayout()?(byte)(AppConfig.navPageCount * this.pageSize):(byte)4;
		if(relayout && this.isLargeLayout()) {
			AppMidlet.getInstance().relayoutFlag = 1;
		}

	}

	public final boolean isLargeLayout() {
		return this.layoutMode == LAYOUT_WIDE;
	}

	/**
	 * Marks each shown, non-empty slot of state 0 and type other than 2 as pending: it gets a
	 * cache entry if its url has none, then state 3 and a place in recentUrls.
	 */
	public final void cacheVisibleEntries() {
		for(int i = 0; i < this.visibleCount; ++i) {
			Object[] slot = (Object[])this.slots.elementAt(i);
			if(this.cacheEnabled && slot != null && ((Byte)slot[SLOT_IDX_TYPE]).byteValue() != 2 && ((Byte)slot[SLOT_IDX_CACHE_STATE]).byteValue() == 0) {
				String url = (String)slot[SLOT_IDX_URL];
				if(indexOfUrl(this.cachedEntries, url) < 0) {
					this.assignCacheSlot(slot, i, null);
				}

				slot[SLOT_IDX_CACHE_STATE] = new Byte((byte)3);
				this.addRecentUrl(slot[SLOT_IDX_URL].toString());
			}
		}

	}

	/**
	 * Forgets the loaded entries and icon cache, so that the next load() reads the saved record
	 * again, or the defaults of a newly applied resource pack.
	 */
	public final void reset() {
		this.slots.removeAllElements();
		for(int i = 0; i < this.capacity; ++i) {
			this.slots.addElement(null);
		}

		if(this.cacheEnabled) {
			this.cachedEntries.removeAllElements();
			this.recentlyRemoved.removeAllElements();
		}

		this.loaded = false;
	}

	public static NavigationBar getInstance() {
		return instance;
	}

	/**
	 * Record 9 holds a byte count of cache entries, each a UTF url, an int length and that many
	 * icon bytes; then a byte count of slots and a long time; per slot an int cache index or -100
	 * for empty, then state, type, frequency, title, url and connect type; and a final loadCount
	 * byte. Any exception ends reading silently, and loaded is still set.
	 */
	public final void load() {
		if(this.loaded) {
			return;
		}

		DataInputStream input = null;
		ByteArrayInputStream bytes = null;

		try {
			byte[] data = AppConfig.readRecord((byte)9);
			if(data != null) {
				bytes = new ByteArrayInputStream(data);
				input = new DataInputStream(bytes);
				byte cacheCount = input.readByte();

				for(int i = 0; i < cacheCount; ++i) {
					Object[] cached = new Object[3];
					cached[2] = input.readUTF();
					int length;
					if((length = input.readInt()) > 0) {
						byte[] icon = new byte[length];
						input.read(icon);
						cached[0] = icon;
					}

					if(this.cacheEnabled) {
						this.cachedEntries.addElement(cached);
					}
				}

				byte slotCount = input.readByte();
				this.lastUpdate = input.readLong();
				// Whole days since lastUpdate; lastUpdate moves to now only when at least one has
				// passed, so those days decay the frequencies once.
				int days = (int)((System.currentTimeMillis() - this.lastUpdate) / 86400000L);
				this.lastUpdate = days > 0?System.currentTimeMillis():this.lastUpdate;
				int pinnedWeight = 0;

				for(int i = 0; i < slotCount; ++i) {
					Object[] slot = null;
					int cacheIndex;
					// -100 marks a position saved as empty; it stays null.
					if((cacheIndex = input.readInt()) != -100) {
						slot = new Object[7];
						slot[0] = new Integer(cacheIndex);
						byte cacheState = input.readByte();
						if(this.cacheEnabled) {
							// slots outside the cached range carry a negative index
							Object[] cached = cacheIndex >= 0?(Object[])this.cachedEntries.elementAt(cacheIndex):null;
							byte[] icon = cached != null?(byte[])cached[0]:null;
							// Unless the state is 2, an absent, invalid or out-of-range icon drops
							// the slot to state 0 and clears the stored bytes.
							if(cacheState != 2 && (cacheIndex < 0 || icon == null || !StringUtil.isValidImage(icon))) {
								cacheState = 0;
								if(cached != null) {
									cached[0] = null;
								}
							}
						}

						slot[SLOT_IDX_CACHE_STATE] = new Byte(cacheState);
						byte type;
						if((type = input.readByte()) == 1) {
							// Pinned entries in the first four positions weigh 1 and later ones
							// pageSize + 1 = 5, so four pinned on page one, or any pinned beyond
							// it, reach pageSize and show both pages in the wide layout.
							pinnedWeight += i < 4?1:this.pageSize + 1;
						}

						slot[SLOT_IDX_TYPE] = new Byte(type);
						int frequency = input.readInt();
						// Example: 50 after two days gives 49, then 48, because of integer
						// division.
						if(i < 20) {
							// frequencies fade by one percent per day since the last update
							for(int day = 0; day < days; ++day) {
								frequency = frequency * 99 / 100;
							}
						} else {
							// Positions 20 and up are capped instead: 5 at 20, then 24 - i, so 3,
							// 2, 1 and 0 for 21 to 24.
							int limit = i == 20?5:24 - i;
							frequency = frequency < limit?frequency:limit;
						}

						slot[SLOT_IDX_FREQUENCY] = new Integer(frequency);
						slot[SLOT_IDX_TITLE] = input.readUTF();
						slot[SLOT_IDX_URL] = input.readUTF();
						slot[6] = new Byte(input.readByte());
					}

					// Positions past capacity are appended, so slots keep their saved order.
					if(i < this.capacity) {
						this.slots.setElementAt(slot, i);
					} else {
						this.slots.addElement(slot);
					}
				}

				this.visibleCount = this.layoutMode == LAYOUT_NARROW?(byte)4:(byte)(pinnedWeight >= this.pageSize?this.capacity:this.pageSize);
			}

			// A negative navPageCount is derived from what was loaded, e.g. 8 shown slots give 2;
			// otherwise the setting decides the shown count.
			if(AppConfig.navPageCount < 0) {
				AppConfig.navPageCount = (byte)(this.visibleCount / this.pageSize);
			} else {
				this.updateVisibleCount(false);
			}

			// Defaults are read only when there was no record.
			if(data == null || data.length == 0) {
				this.loadFromString();
			}

			if(input != null) {
				// The trailing byte is read only when a record was opened.
				this.loadCount = input.readByte();
			}

			// Raised by one per load until it exceeds 5, after which it stays; checkAndWarn stops
			// showing its hint from then on.
			this.loadCount = this.loadCount > 5?this.loadCount:(byte)(this.loadCount + 1);
		} catch (Throwable e) {
		} finally {
			StringUtil.close(input);
			StringUtil.close(bytes);
			// The default string is cleared after any load attempt.
			Resources.defaultNavData = null;
		}

		this.loaded = true;
	}

	/**
	 * Writes the layout load reads, skipping the write when there is neither a cache entry nor a
	 * non-empty slot; any exception abandons it.
	 */
	public final void save() {
		DataOutputStream output = null;
		ByteArrayOutputStream bytes = null;
		boolean hasCache = false;
		boolean hasSlots = false;

		try {
			bytes = new ByteArrayOutputStream();
			output = new DataOutputStream(bytes);
			int cachedCount = this.cachedEntries == null?0:this.cachedEntries.size();
			int count;
			if((count = !this.cacheEnabled?0:cachedCount) > 0) {
				hasCache = true;
			}

			output.writeByte(count);
			if(this.cacheEnabled) {
				for(int i = 0; i < count; ++i) {
					Object[] cached = (Object[])this.cachedEntries.elementAt(i);
					output.writeUTF(cached[2].toString());
					byte[] icon = (byte[])cached[0];
					output.writeInt(icon == null?0:icon.length);
					if(icon != null) {
						output.write(icon);
					}
				}
			}

			output.writeByte(this.slots.size());
			// A zero lastUpdate is saved as now, so decay counts from the first save.
			output.writeLong(this.lastUpdate == 0L?System.currentTimeMillis():this.lastUpdate);

			for(int i = 0; i < this.slots.size(); ++i) {
				Object[] slot;
				if((slot = (Object[])this.slots.elementAt(i)) != null) {
					output.writeInt(((Integer)slot[0]).intValue());
					output.writeByte(((Byte)slot[SLOT_IDX_CACHE_STATE]).byteValue());
					output.writeByte(((Byte)slot[SLOT_IDX_TYPE]).byteValue());
					output.writeInt(((Integer)slot[SLOT_IDX_FREQUENCY]).intValue());
					output.writeUTF(slot[SLOT_IDX_TITLE].toString());
					output.writeUTF(slot[SLOT_IDX_URL].toString());
					output.writeByte(((Byte)slot[6]).byteValue());
					hasSlots = true;
				} else {
					output.writeInt(-100);
				}
			}

			output.writeByte(this.loadCount);
			if(hasCache || hasSlots) {
				AppConfig.writeRecord((byte)9, bytes.toByteArray());
			}
		} catch (Exception e) {
			return;
		} finally {
			StringUtil.close(output);
			StringUtil.close(bytes);
		}

	}

	private Object[] getSlot(int index) {
		return (Object[])this.slots.elementAt(index);
	}

	public final String getTitle(int index) {
		return (String)this.getValue(index, SLOT_IDX_TITLE);
	}

	/**
	 * An empty position reads as type 2, which paintSlot and activateSlot treat as the add-new
	 * cell.
	 */
	public final byte getType(int index) {
		Object value;
		return (value = this.getValue(index, SLOT_IDX_TYPE)) == null?2:((Byte)value).byteValue();
	}

	public final String getUrl(int index) {
		return (String)this.getValue(index, SLOT_IDX_URL);
	}

	public final byte getConnectType(int index) {
		Object value;
		return (value = this.getValue(index, 6)) == null?0:((Byte)value).byteValue();
	}

	/**
	 * During the first loads a press on an unpinned slot shows a hint once per run, 145 on touch
	 * screens and 144 otherwise; every call then marks the shown uncached slots pending.
	 */
	public final void checkAndWarn(int index) {
		Object[] slot = (Object[])this.slots.elementAt(index);
		if(this.loadCount <= 5 && !this.warned && slot != null && ((Byte)slot[SLOT_IDX_TYPE]).byteValue() == 0) {
			AppMidlet midlet;
			int messageId;
			if(Platform.isTouchScreen()) {
				midlet = AppMidlet.getInstance();
				messageId = 145;
			} else {
				midlet = AppMidlet.getInstance();
				messageId = 144;
			}

			midlet.showMessage(Resources.getString(messageId));
			this.warned = true;
		}

		this.cacheVisibleEntries();
	}

	/**
	 * Counts a visit through addEntry with the slot's own url, so its frequency rises and an
	 * unpinned entry may move up.
	 */
	public final void openEntry(int index) {
		Object[] slot = (Object[])this.slots.elementAt(index);
		this.addEntry((String)slot[SLOT_IDX_TITLE], (String)slot[SLOT_IDX_URL], ((Byte)slot[6]).byteValue());
	}

	/**
	 * Refuses a url that any slot already holds after normalizeUrl; otherwise inserts a pinned
	 * entry with frequency 0 and saves.
	 */
	private boolean addSlot(int index, String title, String url, byte connectType) {
		if(this.findEntry(url) != null) {
			return false;
		} else {
			this.insertEntry(new Object[]{null, null, new Byte((byte)1), new Integer(0), title, url, new Byte(connectType)}, index);
			this.save();
			return true;
		}
	}

	/**
	 * Records a visit. A known url gains one frequency and, if unpinned, moves up to where
	 * findInsertIndex ranks it; pinned entries only count. A new url becomes an unpinned entry of
	 * frequency 1 at the first empty or lower-ranked slot, or appended, unless 25 slots of type
	 * other than 2 exist. Nothing is saved here.
	 */
	public final void addEntry(String title, String url, byte connectType) {
		Object[] entry = this.findEntry(url);
		if(title == null) {
			title = "";
		}

		int index;
		if(entry == null) {
			int count = 0;

			for(int i = 0; i < this.slots.size(); ++i) {
				Object[] slot;
				if((slot = this.getSlot(i)) != null && ((Byte)slot[SLOT_IDX_TYPE]).byteValue() != 2) {
					++count;
				}
			}

			if(count >= 25) {
				return;
			}

			entry = new Object[]{null, null, new Byte((byte)0), new Integer(1), title, url, new Byte(connectType)};
			int found;
			index = (found = this.findInsertIndex(entry)) >= 0?found:this.slots.size();
		} else {
			entry[SLOT_IDX_FREQUENCY] = new Integer(((Integer)entry[SLOT_IDX_FREQUENCY]).intValue() + 1);
			// -1 means the entry already ranks where it stands, so it stays.
			if(((Byte)entry[SLOT_IDX_TYPE]).byteValue() != 0 || (index = this.findInsertIndex(entry)) < 0) {
				return;
			}
		}

		this.insertEntry(entry, index);
	}

	/**
	 * Rewrites the slot at index, which must not be empty. A changed url held by another pinned
	 * slot is refused; held by an unpinned slot, that entry is pinned, moved here, and its old
	 * position closed by removeAt. Otherwise the slot keeps its place, is pinned and restarts with
	 * the new url, frequency 0 and state 0, and is re-inserted to get a cache entry. Title and
	 * connect type are then set and everything saved.
	 */
	private boolean updateSlot(int index, String title, String url, byte connectType) {
		Object[] slot = this.getSlot(index);
		if(StringUtil.isNotEmpty(url)) {
			String trimmedUrl = url.trim();
			// Compared as exact strings, so a change only in case or scheme takes the paths below,
			// where findEntry then finds this slot itself.
			if(!slot[SLOT_IDX_URL].equals(trimmedUrl)) {
				Object[] existing;
				if((existing = this.findEntry(trimmedUrl)) != null && existing != slot) {
					if(((Byte)existing[SLOT_IDX_TYPE]).byteValue() == 1) {
						return false;
					}

					int oldIndex = this.slots.indexOf(existing);
					existing[SLOT_IDX_TYPE] = new Byte((byte)1);
					this.slots.setElementAt(existing, index);
					this.removeAt(oldIndex, false, slot);
					slot = existing;
				} else {
					slot[SLOT_IDX_TYPE] = new Byte((byte)1);
					this.removeRecentUrl((String)slot[SLOT_IDX_URL]);
					slot[SLOT_IDX_URL] = trimmedUrl;
					slot[SLOT_IDX_CACHE_STATE] = new Byte((byte)0);
					slot[SLOT_IDX_FREQUENCY] = new Integer(0);
					// Clearing the position first lets insertEntry place the slot without shifting
					// anything.
					this.slots.setElementAt(null, index);
					this.insertEntry(slot, index);
				}
			}
		}

		slot[6] = new Byte(connectType);
		slot[SLOT_IDX_TITLE] = title;
		this.save();
		return true;
	}

	public final void removeSlot(int index) {
		this.removeAt(index, true, null);
	}

	/**
	 * Pins in place without moving or saving.
	 */
	public final void setPinned(int index) {
		Object[] slot = (Object[])this.slots.elementAt(index);
		slot[SLOT_IDX_TYPE] = new Byte((byte)1);
		++AppMidlet.getInstance().currentTab().getCurrentItem().changeCount;
		AppMidlet.getInstance().invalidate(114);
	}

	/**
	 * Turns a slot unpinned and moves it to its rank. If an empty or lower-frequency unpinned slot
	 * comes before it, insertEntry moves it up there. Otherwise more frequent unpinned entries
	 * below move up one step each until an empty slot or one of equal or lower frequency, and the
	 * slot takes the last freed place. Example: demoting A of frequency 2 in [A, U5, U3, null]
	 * gives [U5, U3, A, null].
	 */
	public final void demoteSlot(int index) {
		Object[] slot;
		(slot = (Object[])this.slots.elementAt(index))[SLOT_IDX_TYPE] = new Byte((byte)0);
		int insertIndex;
		if((insertIndex = this.findInsertIndex(slot)) < 0) {
			int frequency = ((Integer)slot[SLOT_IDX_FREQUENCY]).intValue();
			int target = index;
			boolean moved = false;

			// move more frequent unpinned entries up over the demoted one
			for(index = index + 1; index < this.slots.size(); ++index) {
				Object[] other;
				if((other = (Object[])this.slots.elementAt(index)) == null) {
					break;
				}

				if(((Byte)other[SLOT_IDX_TYPE]).byteValue() != 0) {
					continue;
				}

				if(((Integer)other[SLOT_IDX_FREQUENCY]).intValue() <= frequency) {
					break;
				}

				this.slots.setElementAt(other, target);
				target = index;
				moved = true;
				if(index == this.capacity) {
					this.assignCacheSlot(other, index, slot);
				}
			}

			if(!moved) {
				++AppMidlet.getInstance().currentTab().getCurrentItem().changeCount;
				AppMidlet.getInstance().invalidate(114);
				return;
			}

			this.slots.setElementAt(slot, target);
		} else {
			this.insertEntry(slot, insertIndex);
			// When the shift stopped at an empty slot the entry still sits at its old position as
			// well, so that copy is removed.
			if(this.getSlot(index) == slot) {
				this.slots.setElementAt(null, index);
			}
		}

		++AppMidlet.getInstance().currentTab().getCurrentItem().changeCount;
		AppMidlet.getInstance().invalidate(114);
	}

	/**
	 * Takes a url's fetch result: state 1 stores the icon bytes in its cache entry, and any state
	 * is written to the slot holding the url. Urls without a cache entry are ignored.
	 */
	public final void setCacheData(String url, byte[] icon, byte cacheState) {
		int cacheIndex;
		if((cacheIndex = indexOfUrl(this.cachedEntries, url)) >= 0) {
			if(cacheState == 1) {
				((Object[])this.cachedEntries.elementAt(cacheIndex))[0] = icon;
			}

			this.findEntry(url)[SLOT_IDX_CACHE_STATE] = new Byte(cacheState);
		}

	}

	/**
	 * Builds the add (mode 0) or edit (mode 1) form: title and url fields prefilled only when
	 * editing, a connect-type checkbox set from isDirectUrl of the slot's url, pick lists of
	 * bookmarks without flag 1 and of presets, and hidden connect type and index fields. In add
	 * mode the hidden connect type is -1. An index of -1 gives an empty body.
	 */
	public final void writeNavPage(int index, int mode) {
		AppMidlet midlet = AppMidlet.getInstance();
		Board board;
		(board = Board.obtain()).setType(1);
		board.setMode(2);
		board.clear();
		board.setTitle(Resources.getString(mode == 0?255:256));
		board.beginBody();
		int fieldHeight = StringUtil.fontHeight(board.font);
		fieldHeight += 4;
		int fieldWidth = board.innerWidth - 6;
		board.openRow();
		if(index != -1) {
			byte[] value = null;
			byte connectType = -1;
			board.openRow();
			board.addLabel(Resources.getString(257));
			board.newLine();
			byte[] titleKey = "navTitle".getBytes();
			if(mode == 1) {
				value = StringUtil.toBytes(this.getTitle(index));
			}

			board.addTextField(0, titleKey, titleKey, value, null, fieldWidth, fieldHeight, 1024, 1, 1, 0);
			board.closeRow();
			String url = this.getUrl(index);
			board.openRow();
			board.setOption(MASK_CONNECT_TYPE, (byte)(StringUtil.isNotEmpty(url) && StringUtil.isDirectUrl(url)?1:0));
			board.addLabel(Resources.getString(258));
			board.newLine();
			byte[] urlKey = "navUrl".getBytes();
			if(mode == 1) {
				value = StringUtil.toBytes(url);
			}

			board.addTextField(0, urlKey, urlKey, value, null, fieldWidth, fieldHeight, 1024, 1, 1, 0);
			board.closeSection();
			board.closeRow();
			// Loads the bookmark list into Bookmarks.bookmarks for the pick rows.
			new Bookmarks(AppMidlet.getInstance(), null, 4).load();
			Vector bookmarks;
			int bookmarkCount = (bookmarks = Bookmarks.bookmarks).size();
			AppMidlet.getInstance().getCacheManager();
			CacheManager.openPage(board, Resources.getString(259));

			for(int i = 0; i < bookmarkCount; ++i) {
				if(!StringUtil.hasFlag(((BookmarkEntry)bookmarks.elementAt(i)).type, 1)) {
					addPickRow(board, 1, i);
				}
			}

			board.closeSection();
			AppMidlet.getInstance().getCacheManager();
			CacheManager.openPage(board, Resources.getString(260));
			int presetCount = AppConfig.presets.size();

			for(int i = 0; i < presetCount; ++i) {
				addPickRow(board, 0, i);
			}

			board.closeSection();
			if(mode == 1) {
				connectType = this.getConnectType(index);
			}

			board.addHidden("navConnectType", "navConnectType", String.valueOf(connectType));
			board.addHidden("navIndex", "navIndex", String.valueOf(index));
			board.closeRow();
		}

		board.endBody();
		if(mode == 0) {
			midlet.createForm(board, midlet.addAction, midlet.closeBackCommand);
		} else {
			midlet.createForm(board, midlet.editAction, midlet.closeBackCommand);
		}

		midlet.refreshScreen();
	}

	/**
	 * Reads the submitted form; returns -1 when title or url is blank, -2 when addSlot or
	 * updateSlot refuses the url, and 0 otherwise.
	 */
	public final int parseNavForm(Board board, int mode) {
		String[][] values = board.form.getValues();
		String title = null;
		String url = null;
		int index = -1;
		byte connectType = 0;

		for(int i = 0; i < values[0].length; ++i) {
			if(values[0][i].equals("navTitle")) {
				if(values[1][i].trim().equals("")) {
					return -1;
				}

				title = values[1][i];
			}

			if(values[0][i].equals("navUrl")) {
				if(values[1][i].trim().equals("")) {
					return -1;
				}

				url = values[1][i];
			}

			// -1, sent by the add form, is replaced by 1 for a direct url and 0 otherwise.
			if(values[0][i].equals("navConnectType") && (connectType = Byte.parseByte(values[1][i])) == -1) {
				connectType = StringUtil.isDirectUrl(url) ? (byte)1 : (byte)0;
			}

			if(values[0][i].equals("navIndex")) {
				index = Integer.parseInt(values[1][i]);
			}
		}

		switch(mode) {
		case 0:
			if(!this.addSlot(index, title, url, connectType)) {
				return -2;
			}
			break;
		case 1:
			if(!this.updateSlot(index, title, url, connectType)) {
				return -2;
			}

			return 0;
		}

		return 0;
	}

	/**
	 * Lays the shown slots out as cells of type RECORD_SLOT, each carrying its slot index for
	 * paintSlot and readSelectedIndex. Narrow cells are itemSize plus 2, two per row with 4-pixel
	 * gaps; wide cells take the size of frame image 46, four per row with 8-pixel gaps. Style
	 * lengths are passed times 1000, so 6 pixels become 6000.
	 */
	public final void drawGrid(Board board) {
		this.load();
		short[] size = this.itemSize;
		int[] cellSize = new int[2];
		int perRow = -1;
		int rowPadding = 0;
		int columnPadding = 0;
		int cellGap = 0;
		switch(this.layoutMode) {
		case LAYOUT_NARROW:
			cellGap = 4;
			perRow = 2;
			cellSize[0] = size[0] + 2;
			cellSize[1] = size[1] + 2;
			rowPadding = 4;
			columnPadding = 4;
			break;
		case LAYOUT_WIDE:
			cellGap = 8;
			perRow = 4;
			rowPadding = 6;
			columnPadding = 6;
			Image frame = Resources.getImage(46);
			cellSize[0] = frame.getWidth();
			cellSize[1] = frame.getHeight();
			break;
		}

		byte count = this.visibleCount;
		CssStyle outerStyle;
		(outerStyle = new CssStyle()).set(PROP_TEXT_ALIGN, 8, CssStyle.UNIT_KEYWORD);
		outerStyle.set(PROP_PADDING_TOP, rowPadding * 1000, CssStyle.UNIT_PX);
		outerStyle.set(PROP_PADDING_BOTTOM, columnPadding / 2 * 1000, CssStyle.UNIT_PX);
		board.pushStyle(outerStyle);
		board.openRow();
		CssStyle rowStyle;
		(rowStyle = new CssStyle()).set(PROP_TEXT_ALIGN, 8, CssStyle.UNIT_KEYWORD);
		board.pushStyle(rowStyle);
		board.openRow();

		// cells are laid out perRow to a row; the first row is closed and a second one opened
		for(int i = 0; i < count; ++i) {
			CssStyle cellStyle = new CssStyle();
			// Every cell but the last of its row gets a right margin of one gap.
			if((i + 1) % perRow != 0) {
				cellStyle.set(PROP_MARGIN_RIGHT, cellGap * 1000, CssStyle.UNIT_PX);
			}

			board.pushStyle(cellStyle);
			PageStack.buildRecord(board, RECORD_SLOT, cellSize[0], cellSize[1], new Integer(i));
			// Only the first row is closed here; every later cell stays in the second row.
			if(i + 1 == perRow && count > perRow) {
				board.closeRow();
				CssStyle nextRowStyle;
				(nextRowStyle = new CssStyle()).set(PROP_TEXT_ALIGN, 8, CssStyle.UNIT_KEYWORD);
				nextRowStyle.set(PROP_PADDING_TOP, 3000, CssStyle.UNIT_PX);
				board.pushStyle(nextRowStyle);
				board.openRow();
			}
		}

		board.closeRow();
		board.closeRow();
	}

	/**
	 * Paints a cell whose data is a slot index. The icon is the cached image when bytes exist for
	 * it, the type's fallback when the slot has none, and the empty-cell image for an empty
	 * position. Wide: icon inside the frame, a pin mark in the icon's top right corner for pinned
	 * slots, then the skin frame or a plain rectangle. Narrow: a type image replaces the icon,
	 * drawn over a gradient with the title beside it.
	 */
	public final boolean paintSlot(Graphics2 g, int[] bounds, Board board, Object data) {
		g.save();
		int x = bounds[0];
		int y = bounds[1];
		int width = bounds[2];
		int height = bounds[3];
		int slot = ((Integer)data).intValue();
		byte mode = this.layoutMode;
		byte type = this.getType(slot);
		Object cacheIndexValue;
		Image icon;
		if((cacheIndexValue = this.getValue(slot, 0)) != null) {
			int cacheIndex = ((Integer)cacheIndexValue).intValue();
			byte slotType = this.getType(slot);
			if(cacheIndex >= 0) {
				byte[] iconData = this.cacheEnabled?(byte[])((Object[])this.cachedEntries.elementAt(cacheIndex))[0]:null;
				if(iconData == null) {
					icon = this.loadIcon(slotType == 0?1:2);
				} else {
					icon = StringUtil.createImage(iconData, iconData.length);
				}
			} else {
				icon = this.loadIcon(slotType == 0?1:2);
			}
		} else {
			icon = this.loadIcon(0);
		}

		Image pinMark = Resources.getImage(49);
		if(mode == LAYOUT_WIDE) {
			g.drawImage(icon, x + iconMargin, y + iconMargin, Graphics.TOP | Graphics.LEFT);
			if(type == 1) {
				g.drawImage(pinMark, x + iconMargin + icon.getWidth() - pinMark.getWidth(), y + iconMargin, Graphics.TOP | Graphics.LEFT);
			}

			if(Platform.isSkinAvailable() && Platform.isSkinEnabled()) {
				g.drawMarkedImage(Resources.getImage(46), AppMidlet.getInstance().getIcon(), x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				// Without a skin a 44 by 44 rectangle is drawn one pixel inside the cell.
				g.setColor(10270158);
				g.drawRect(x + 1, y + 1, 44, 44, 1);
			}
		} else if(mode == LAYOUT_NARROW) {
			String title = this.getTitle(slot);
			switch(type) {
			case 0:
				icon = Resources.getImage(51);
				break;
			case 1:
				icon = Resources.getImage(52);
				break;
			case 2:
				icon = Resources.getImage(50);
				break;
			}

			byte font = board.font;
			g.save();
			g.setColor(AppConfig.colors[307]);
			g.drawRect(x, y, width - 1, height - 1);
			int innerX = x + 1;
			int innerY = y + 1;
			int innerWidth = width - 2;
			int innerHeight = height - 2;
			g.fillGradient(AppConfig.colors, innerX, innerY, innerWidth, innerHeight, 304, 3);
			// Centres the icon vertically: an 18-pixel cell has 16 inside the border, so a
			// 12-pixel icon starts (16 - 12) / 2 = 2 pixels down.
			int iconTop = (innerHeight - icon.getHeight()) / 2;
			innerX += 2;
			g.drawMarkedImage(icon, AppMidlet.getInstance().getIcon(), innerX, innerY + iconTop, Graphics.TOP | Graphics.LEFT);
			if(StringUtil.isNotEmpty(title)) {
				int textWidth = innerWidth - icon.getWidth() - 6;
				int textOffset = icon.getWidth() + 2;
				int textTop = (innerHeight - StringUtil.fontHeight(font) + 1) / 2;
				g.setFont(font);
				g.setColor(AppConfig.colors[303]);
				g.drawString(title, innerX + textOffset, y + textTop + 1, textWidth, height, 1, 1, "", true, 0);
			}

			g.restore();
		}

		g.restore();
		return true;
	}

	/**
	 * Every filled slot tracks the visit, may show the hint and opens its url with 6 for unpinned
	 * or 7 for pinned, pinned ones after counting a visit through openEntry; an empty slot opens
	 * the add form for its position. Returns 0 in every case.
	 */
	public final int activateSlot(Object data) {
		int slot = ((Integer)data).intValue();
		byte type;
		switch(type = this.getType(slot)) {
		case 1:
			this.openEntry(slot);
			// pinned slots are opened like the others
		case 0:
			ParseListener.trackVisit(this.getUrl(slot), (byte)(slot + 1), type);
			this.checkAndWarn(slot);
			AppMidlet.getInstance().openUrlInPage(this.getUrl(slot), this.getConnectType(slot), type == 0?6:7, AppMidlet.getInstance().currentTab());
			break;
		case 2:
			instance.writeNavPage(slot, 0);
		}

		return 0;
	}

	/**
	 * Fills the add or edit form from a picked row whose data is {source, index}: source 0 is a
	 * preset whose type is the connect type, source 1 a bookmark where flag 16 means connect type
	 * 1. The checkbox is flipped when it disagrees with isDirectUrl of the picked url, resetting
	 * the board's marks and scroll. Returns 112.
	 */
	public static int buildSlotForm(Board board, Object data) {
		int source = ((Integer)((Object[])data)[0]).intValue();
		int index = ((Integer)((Object[])data)[1]).intValue();
		BookmarkEntry entry = null;
		byte connectType = 0;
		switch(source) {
		case 0:
			entry = (BookmarkEntry)AppConfig.presets.elementAt(index);
			connectType = entry.type;
			break;
		case 1:
			entry = (BookmarkEntry)Bookmarks.bookmarks.elementAt(index);
			connectType = StringUtil.hasFlag(entry.type, 16)?(byte)1:(byte)0;
		}

		Vector values = board.form.getEntries(0);
		board.form.setValue(values, "navTitle", entry.name);
		board.form.setValue(values, "navUrl", entry.value);
		board.form.setValue(values, "navConnectType", String.valueOf(connectType));
		if(StringUtil.isNotEmpty(entry.value)) {
			boolean flagged = StringUtil.isDirectUrl(entry.value);
			byte[] option;
			boolean checked = board.form.fieldOf(option = board.form.findElement(new LayoutBox[]{board.rootBox}, new int[]{-1}, MASK_CONNECT_TYPE)).checked;
			// bring the checkbox in line with the selected url
			if(flagged && !checked || !flagged && checked) {
				if(checked) {
					board.form.fieldOf(option).checked = false;
				} else {
					board.form.fieldOf(option).checked = true;
				}

				board.rootBox.resetChildMarks(null);
				board.setScrollX(0);
				board.setScrollY(0);
			}
		}

		board.setFocus(0, 0);
		board.relayout(true, -1);
		board.changeCount++;
		return 112;
	}

	/**
	 * Adds a full-width row of record type 53, one font height plus 6 high, carrying {source,
	 * index} for paintRow and buildSlotForm.
	 */
	private static void addPickRow(Board board, int source, int index) {
		PageStack.buildRecord(board, 53, AppMidlet.getInstance().screenWidth, StringUtil.fontHeight(board.font) + 6, new Object[]{new Integer(source), new Integer(index)});
	}

	/**
	 * Paints a pick row: presets get a ">" prefix and bookmarks an icon with the text starting 15
	 * pixels in; names too long end in "...". Returns false when the entry is null and true
	 * otherwise, also for unknown sources, which draw nothing.
	 */
	public static boolean paintRow(Graphics2 g, int[] bounds, Board board, Object data) {
		int source = ((Integer)((Object[])data)[0]).intValue();
		int index = ((Integer)((Object[])data)[1]).intValue();
		int x = bounds[0];
		int y = bounds[1];
		int width = bounds[2];
		int height = bounds[3];
		String text;
		int textX;
		int textY;
		int textWidth;
		int inset;
		switch(source) {
		case 0: {
			g.save();
			BookmarkEntry entry;
			if((entry = (BookmarkEntry)AppConfig.presets.elementAt(index)) == null) {
				return false;
			}

			String arrow = ">";
			int arrowWidth = StringUtil.stringWidth(board.font, arrow);
			g.setColor(AppConfig.colors[245]);
			g.setFont(board.font);
			g.drawString(arrow, x + 2, y, width - 2, height, 1, 2);
			text = entry.name;
			textX = x + arrowWidth + 2;
			textY = y;
			textWidth = width - 2;
			inset = arrowWidth;
			break;
		}
		case 1: {
			g.save();
			BookmarkEntry entry;
			if((entry = (BookmarkEntry)Bookmarks.bookmarks.elementAt(index)) == null) {
				return false;
			}

			// Centres an icon treated as 15 pixels high, so a 21-pixel row draws it at y + 3.
			int iconY = y + (height - 15 >> 1);
			Image icon;
			if((icon = Resources.getImage(28)) != null) {
				g.drawMarkedImage(icon, AppMidlet.getInstance().getIcon(), x, iconY, Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(AppConfig.colors[245]);
			g.setFont(board.font);
			text = entry.name;
			textX = x + 13 + 2;
			textY = y;
			textWidth = width - 13;
			inset = 2;
			break;
		}
		default:
			return true;
		}

		g.drawString(text, textX, textY, textWidth - inset, height, 1, 2, "...", true, 0);
		g.restore();
		return true;
	}

	/**
	 * Returns the slot index of the focused grid cell, or -1 when focus is elsewhere; the field
	 * read from the focused data indexes board.data, whose element is the cell's Integer.
	 */
	public static int readSelectedIndex(Board board) {
		byte[] focused;
		if((focused = board.getFocusedData()) != null && focused[0] == RECORD_SLOT) {
			int cell = LayoutBox.readFieldInt(focused, PageStack.rowFields, 0);
			return ((Integer)board.data.elementAt(cell)).intValue();
		} else {
			return -1;
		}
	}

	/**
	 * Returns the 16-byte header followed by the compressed encoding of the page from
	 * CacheManager.buildNavRecord, or null if any step throws.
	 */
	public final byte[] serialize() {
		try {
			return StringUtil.join(encodeHeader(), StringUtil.compress(this.encodeCurrentPage()));
		} catch (Throwable e) {
			return null;
		}
	}

	private byte[] encodeCurrentPage() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		// The record is freed in finally whether writing succeeds or not.
		BookmarkEntry record = CacheManager.buildNavRecord();

		try {
			StyleSheet.write(output, record);
			return bytes.toByteArray();
		} finally {
			StringUtil.freeRecord(record);
			StringUtil.close(bytes);
			StringUtil.close(output);
		}
	}

	/**
	 * Four fixed bytes then twelve zeros, 16 bytes in all.
	 */
	private static byte[] encodeHeader() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);

		try {
			output.writeByte(97);
			output.writeByte(0);
			output.writeByte(11);
			output.writeByte(0);
			output.write(new byte[12]);
			return bytes.toByteArray();
		} finally {
			StringUtil.close(bytes);
			StringUtil.close(output);
		}
	}

	/**
	 * Builds a page of type 14 holding one group of five fields made by CacheManager.newField.
	 */
	public static BookmarkEntry buildDefaultPage() {
		BookmarkEntry page = new BookmarkEntry();
		BookmarkEntry field1 = CacheManager.newField(1, (byte)1, (byte)1, null);
		BookmarkEntry field2 = CacheManager.newField(2, (byte)1, (byte)1, null);
		BookmarkEntry field3 = CacheManager.newField(3, (byte)1, (byte)12, null);
		BookmarkEntry field4 = CacheManager.newField(4, (byte)2, (byte)12, null);
		BookmarkEntry field5 = CacheManager.newField(5, (byte)2, (byte)13, null);
		BookmarkEntry group = CacheManager.newField(1, (byte)3, (byte)14, new Object[]{field1, field2, field3, field4, field5});
		page.type = 14;
		page.data = new Object[]{group};
		return page;
	}

	/**
	 * Queues a url: returns 1 when added, 2 when already present, and 0 when selectedIndex is 0,
	 * the url is empty or 25 are queued. Synchronized, unlike removeRecentUrl.
	 */
	private synchronized byte addRecentUrl(String url) {
		byte result = 0;
		if(0 != instance.selectedIndex && StringUtil.isNotEmpty(url)) {
			if(this.recentUrls.indexOf(url) != -1) {
				result = 2;
			} else if(this.recentUrls.size() < 25) {
				this.recentUrls.addElement(url);
				result = 1;
			}
		}

		return result;
	}

	/**
	 * Removes one exact match; false for an empty url or when it is absent.
	 */
	public final boolean removeRecentUrl(String url) {
		return StringUtil.isEmpty(url)?false:this.recentUrls.removeElement(url);
	}
}
