/*
 * Holds one shared file as Gson parses it from a listing, plus download bookkeeping that the app
 * fills in later, and carries it between Android components as a Parcel. The annotated fields hold
 * the server's JSON keys; the queue and completion dates, download state, progress, download info
 * and local path are changed through setters as a download goes on. writeToParcel and the Parcel
 * constructor must keep the same field order. Two instances are equal when their download URLs
 * match.
 */
package cz.dorlevik.fastshare.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FileInfo implements Parcelable {
	@SerializedName("position")
	private int position;

	@SerializedName("filename")
	private String fileName;

	@SerializedName("data")
	private ValueInfo fileSize;

	@SerializedName("download_url")
	private String downloadUrl;

	@SerializedName("resolution")
	private String resolution;

	@SerializedName("uploaded_date")
	private Date uploadedDate;

	@SerializedName("duration")
	private ValueInfo duration;

	@SerializedName("thumbnail")
	private String thumbnail;

	/**
	 * Declared long, though the public constructor takes an int and widens it.
	 */
	@SerializedName("id")
	private long fileId;

	private Date queuedDate;

	private Date completedDate;

	private DownloadState downloadState;

	private int progress;

	private FileDownloadInfo downloadInfo;

	private String localPath;

	/**
	 * Leaves position and progress at 0 and completedDate and downloadInfo at null; position is
	 * filled only by Gson or a Parcel, and the rest through setters.
	 */
	public FileInfo(int fileId, String fileName, ValueInfo fileSize, String downloadUrl, String resolution,
					Date uploadedDate, ValueInfo duration, String thumbnail, Date queuedDate, DownloadState downloadState,
					String localPath) {
		this.fileId = fileId;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.downloadUrl = downloadUrl;
		this.resolution = resolution;
		this.uploadedDate = uploadedDate;
		this.duration = duration;
		this.thumbnail = thumbnail;
		this.queuedDate = queuedDate;
		this.downloadState = downloadState;
		this.localPath = localPath;
	}

	public long getFileId() {
		return fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public ValueInfo getFileSize() {
		return fileSize;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getResolution() {
		return resolution;
	}

	public Date getUploadedDate() {
		return uploadedDate;
	}

	public ValueInfo getDuration() {
		return duration;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public Date getQueuedDate() {
		return queuedDate;
	}

	public void setQueuedDate(Date queuedDate) {
		this.queuedDate = queuedDate;
	}

	public DownloadState getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(DownloadState downloadState) {
		this.downloadState = downloadState;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public FileDownloadInfo getDownloadInfo() {
		return downloadInfo;
	}

	public void setDownloadInfo(FileDownloadInfo downloadInfo) {
		this.downloadInfo = downloadInfo;
	}

	public Date getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * Identity rests on downloadUrl alone, so two entries with different ids or names but the same
	 * URL are equal, and so are two with null URLs; hashCode follows the same rule, so hash sets
	 * and maps treat them as one key.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FileInfo fileInfo = (FileInfo) o;

		return downloadUrl != null ? downloadUrl.equals(fileInfo.downloadUrl) : fileInfo.downloadUrl == null;

	}

	@Override
	public int hashCode() {
		return downloadUrl != null ? downloadUrl.hashCode() : 0;
	}

	/**
	 * Leaves out the id, the queue and completion dates, the download state and the local path.
	 */
	@Override
	public String toString() {
		return "FileInfo{" +
				"mPosition=" + position +
				", mTitle='" + fileName + '\'' +
				", mInfo1=" + fileSize +
				", mDownloadUrl='" + downloadUrl + '\'' +
				", mResolution='" + resolution + '\'' +
				", mUploadedDate=" + uploadedDate +
				", mDuration=" + duration +
				", mThumbnail='" + thumbnail + '\'' +
				", mProgress=" + progress +
				", mDownloadInfo='" + downloadInfo + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads each value back in exactly this order; adding, removing or
		// moving a field on one side only shifts every later value.
		dest.writeLong(this.fileId);
		dest.writeInt(this.position);
		dest.writeString(this.fileName);
		dest.writeParcelable(this.fileSize, flags);
		dest.writeString(this.downloadUrl);
		dest.writeString(this.resolution);
		// -1 marks a missing date or state
		dest.writeLong(this.uploadedDate != null ? this.uploadedDate.getTime() : -1);
		dest.writeParcelable(this.duration, flags);
		dest.writeString(this.thumbnail);
		dest.writeLong(this.queuedDate != null ? this.queuedDate.getTime() : -1);
		dest.writeLong(this.completedDate != null ? this.completedDate.getTime() : -1);
		// The ordinal is stored, so DOWNLOADING goes out as 3 and comes back as values()[3].
		// Reordering or removing DownloadState constants changes what stored numbers mean, while
		// appending new ones at the end does not.
		dest.writeInt(this.downloadState == null ? -1 : this.downloadState.ordinal());
		dest.writeInt(this.progress);
		dest.writeParcelable(this.downloadInfo, flags);
		dest.writeString(this.localPath);
	}

	/**
	 * Mirrors writeToParcel step for step; a -1 read for a date or for the state becomes null.
	 */
	protected FileInfo(Parcel in) {
		this.fileId = in.readLong();
		this.position = in.readInt();
		this.fileName = in.readString();
		// The ValueInfo class loader lets the Parcel rebuild the nested object; a null written by
		// writeParcelable reads back as null.
		this.fileSize = in.readParcelable(ValueInfo.class.getClassLoader());
		this.downloadUrl = in.readString();
		this.resolution = in.readString();
		long tmpUploadedDate = in.readLong();
		this.uploadedDate = tmpUploadedDate == -1 ? null : new Date(tmpUploadedDate);
		this.duration = in.readParcelable(ValueInfo.class.getClassLoader());
		this.thumbnail = in.readString();
		long tmpQueuedDate = in.readLong();
		this.queuedDate = tmpQueuedDate == -1 ? null : new Date(tmpQueuedDate);
		long tmpCompletedDate = in.readLong();
		this.completedDate = tmpCompletedDate == -1 ? null : new Date(tmpCompletedDate);
		int tmpDownloadState = in.readInt();
		this.downloadState = tmpDownloadState == -1 ? null : DownloadState.values()[tmpDownloadState];
		this.progress = in.readInt();
		this.downloadInfo = in.readParcelable(FileDownloadInfo.class.getClassLoader());
		this.localPath = in.readString();
	}

	public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
		@Override
		public FileInfo createFromParcel(Parcel source) {
			return new FileInfo(source);
		}

		@Override
		public FileInfo[] newArray(int size) {
			return new FileInfo[size];
		}
	};

	public enum DownloadState {
		NONE,
		ADDED_TO_QUEUE,
		CONNECTING,
		DOWNLOADING,
		PAUSED,
		DOWNLOADED,
		CANCELED,
		DOWNLOAD_FAILED,
		NO_CREDIT
	}
}
