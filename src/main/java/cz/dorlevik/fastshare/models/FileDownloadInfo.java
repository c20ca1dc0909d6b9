/*
 * Carries one progress snapshot of a download between Android components as a Parcelable. Values
 * are set once in the constructor and only read afterwards, and CREATOR rebuilds instances from a
 * parcel.
 */
package cz.dorlevik.fastshare.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a running download: bytes done, total bytes, percent and speed in bytes per second.
 */
public class FileDownloadInfo implements Parcelable {

	private long downloaded;
	private long total;
	private int percent;
	private long speed;

	public FileDownloadInfo(long downloaded, long total, int percent, long speed) {
		this.downloaded = downloaded;
		this.total = total;
		this.percent = percent;
		this.speed = speed;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public long getTotal() {
		return total;
	}

	public int getPercent() {
		return percent;
	}

	public long getSpeed() {
		return speed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (downloaded, total, percent, speed) must match the read order in the
		// parcel constructor, or the values come back swapped.
		dest.writeLong(this.downloaded);
		dest.writeLong(this.total);
		dest.writeInt(this.percent);
		dest.writeLong(this.speed);
	}

	protected FileDownloadInfo(Parcel in) {
		// Java evaluates these arguments left to right, so the four reads follow the order
		// writeToParcel wrote them.
		this(in.readLong(), in.readLong(), in.readInt(), in.readLong());
	}

	public static final Creator<FileDownloadInfo> CREATOR = new Creator<FileDownloadInfo>() {
		@Override
		public FileDownloadInfo createFromParcel(Parcel source) {
			return new FileDownloadInfo(source);
		}

		@Override
		public FileDownloadInfo[] newArray(int size) {
			return new FileDownloadInfo[size];
		}
	};
}
