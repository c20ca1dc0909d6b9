/*
 * Gson model of one page of search results, holding a total count, a page count and the FileInfo
 * list; it travels as a Parcel with the list written and read in order.
 */
package cz.dorlevik.fastshare.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchResult implements Parcelable {
	@SerializedName("total")
	private int total;

	@SerializedName("total_pages")
	private int totalPages;

	@SerializedName("file")
	private ArrayList<FileInfo> files;

	public int getTotal() {
		return total;
	}

	/**
	 * Returns null if the JSON had no "file" key, since nothing else creates the list.
	 */
	public ArrayList<FileInfo> getFiles() {
		return files;
	}

	@Override
	public String toString() {
		return "SearchResult{" +
				"mTotal=" + total +
				", mTotalPages=" + totalPages +
				", mFileList=" + files +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.total);
		dest.writeInt(this.totalPages);
		dest.writeList(this.files);
	}

	public SearchResult() {
	}

	/**
	 * Reads in writeToParcel's order. The list is created here first because readList fills an
	 * existing list, so after unparcelling getFiles is never null, though it may be empty.
	 */
	protected SearchResult(Parcel in) {
		this.total = in.readInt();
		this.totalPages = in.readInt();
		this.files = new ArrayList<FileInfo>();
		in.readList(this.files, FileInfo.class.getClassLoader());
	}

	public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
		@Override
		public SearchResult createFromParcel(Parcel source) {
			return new SearchResult(source);
		}

		@Override
		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};
}
