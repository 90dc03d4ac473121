package unnamed;

public final class Slot {

	/** 名称 */
	public String name = null;

	/** 索引位置，-1 表示未设置 */
	public int index = -1;

	/** 附加值 */
	public int flags = 0;

	/** 构造方法 */
	public Slot(String tagName) {
		// The name is kept as given, null included; index stays -1 until a caller sets it.
		name = tagName;
	}
}
