package cz.dorlevik.fastshare.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of a user account. authToken, the name the user signed in with, has no JSON key, so it
 * is set only through setUserName, and toString leaves it out.
 */
public class User implements Serializable {
	@SerializedName("email")
	private String email;

	@SerializedName("data")
	private ValueInfo credit;

	@SerializedName("id")
	private int userId;

	@SerializedName("hash")
	private String hash;

	private String authToken;

	public String getEmail() {
		return email;
	}

	public ValueInfo getCredit() {
		return credit;
	}

	public String getHash() {
		return hash;
	}

	public String getUserName() {
		return authToken;
	}

	public void setUserName(String userName) {
		this.authToken = userName;
	}

	@Override
	public String toString() {
		return "User{" +
				"mId=" + userId +
				", mEmail='" + email + '\'' +
				", mCreditInfo=" + credit +
				", mHash='" + hash + '\'' +
				'}';
	}
}
