/*
 * Holds the outcome of one handled server response: a success flag fixed at construction, an
 * optional error message, the raw response text and a Bundle of typed parameters that handlers
 * fill through the add methods. It is Parcelable so it can be passed between Android components,
 * and writeToParcel must write fields in the order the private Parcel constructor reads them.
 */
package com.ixdevia.app.cashpumpapi.io.response;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Response implements Parcelable {

	private final boolean mIsSuccessed;
	private String mErrorMessage;
	private final Bundle mParams;

	/**
	 * Raw response text set by handlers such as SimpleResponseTransporter; writeToParcel does not
	 * write it.
	 */
	private String response;

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public Response(boolean isSuccessed) {
		mIsSuccessed = isSuccessed;
		mParams = new Bundle();
	}

	public boolean isSuccessed() {
		return mIsSuccessed;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public void addParam(String key, String value) {
		mParams.putString(key, value);
	}

	public void addParam(String key, int value) {
		mParams.putInt(key, value);
	}
	
	public void addParcelableArrayList(String key, ArrayList<? extends Parcelable> value) {
		mParams.putParcelableArrayList(key, value);
	}

	public void addArrayList(String key, ArrayList<String> value) {
		mParams.putStringArrayList(key, value);
	}
	
	public void addParcelableObject(String key, Parcelable value) {
		mParams.putParcelable(key, value);
	}

	/**
	 * Returns the live Bundle, so changes the caller makes show up in this Response.
	 */
	public Bundle getAllBundleParams() {
		return mParams;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag travels as the text "true" or "false" and is restored with
		// Boolean.parseBoolean, so these three writes must stay in step with the three reads in
		// the private constructor.
		dest.writeString(mIsSuccessed ? "true" : "false");
		dest.writeString(mErrorMessage);
		dest.writeBundle(mParams);
	}

	public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
		@Override
		public Response createFromParcel(Parcel in) {
			return new Response(in);
		}

		@Override
		public Response[] newArray(int size) {
			return new Response[size];
		}
	};

	private Response(Parcel in) {
		mIsSuccessed = Boolean.parseBoolean(in.readString());
		mErrorMessage = in.readString();
		mParams = in.readBundle(Response.class.getClassLoader());
	}
}
