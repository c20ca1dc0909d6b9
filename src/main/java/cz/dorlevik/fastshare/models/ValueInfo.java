/*
 * Pairs an amount with its unit, both kept as text, as FileInfo uses for size and duration and
 * User for credit; it can travel as a Parcel or go through Java serialization.
 */
package cz.dorlevik.fastshare.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class ValueInfo implements Parcelable, Serializable {
	@SerializedName("value")
	private String amount;

	@SerializedName("unit")
	private String unit;

	public String getAmount() {
		return amount;
	}

	public String getUnit() {
		return unit;
	}

	@Override
	public String toString() {
		// Joins the two with one space, so "1.5" and "GB" give "1.5 GB", and a missing field
		// prints as "null".
		return String.format(Locale.getDefault(), "%s %s", amount, unit);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.amount);
		dest.writeString(this.unit);
	}

	public ValueInfo() {
	}

	public ValueInfo(String amount, String unit) {
		this.amount = amount;
		this.unit = unit;
	}

	/**
	 * Reads amount, then unit, matching writeToParcel.
	 */
	protected ValueInfo(Parcel in) {
		this.amount = in.readString();
		this.unit = in.readString();
	}

	public static final Creator<ValueInfo> CREATOR = new Creator<ValueInfo>() {
		@Override
		public ValueInfo createFromParcel(Parcel source) {
			return new ValueInfo(source);
		}

		@Override
		public ValueInfo[] newArray(int size) {
			return new ValueInfo[size];
		}
	};
}
