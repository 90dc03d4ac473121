package unnamed;

/**
 * One record node: a bookmark or catalog, a history or preset entry, a cache-table entry, or a
 * field of a decoded protocol record. Repeated fields are chained through next.
 */
public final class BookmarkEntry {

    /** Field number of a record field, cache-entry state, or bookmark id. */
    public short id;
    /** Id of the parent catalog of a bookmark. */
    public short parentId;
    /** Value type (1 Integer, 12 String, 13 byte[], 14 struct), history kind or bookmark flags. */
    public byte type;
    /** Cardinality (1 optional, 2 required, 3 repeated), or trailer length of a cache entry. */
    public byte form;
    /** Title or key. */
    public String name;
    /** Url or value. */
    public String value;
    /** Integer, String, byte[] or Object[] of child nodes; raw bytes for cache entries. */
    public Object data;
    /** Next node of a repeated field. */
    public BookmarkEntry next;
    /** True when data holds compressed bytes. */
    public boolean packed;
    /** Seconds between update checks of a cache entry. */
    public int interval;
    /** Update info of a cache entry: {url, Long lastCheck, String}. */
    public Object[] info;

    /**
     * Every field starts at its Java default: ids and flags 0, packed false, and name, value,
     * data, next and info null, so a new node ends its chain and carries no data.
     */
    public BookmarkEntry() {
    }
}
