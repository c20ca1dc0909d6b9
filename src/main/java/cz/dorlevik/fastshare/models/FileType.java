package cz.dorlevik.fastshare.models;

/**
 * An entry of an icon spinner: icon, shown name and code.
 */
public class FileType {

	private int iconResId;
	private String name;
	private String code;

	public FileType(int iconResId, String name, String code) {
		this.iconResId = iconResId;
		this.name = name;
		this.code = code;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The spinner's adapter shows this text.
	 */
	@Override
	public String toString() {
		return name;
	}
}
