/*
 * Holds one discovery as an immutable value: id, title, description, image path, date and
 * category. It can be written to and rebuilt from a Parcel. writeToParcel and the private Parcel
 * constructor must use the same field order (id, title, description, image, date as a long,
 * category). If the two orders differ, a restored object gets its fields in the wrong slots.
 */
package com.talrelio.iwowmicroscopio.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One saved discovery: a snapshot image with its title, description, date and category. It is
 * Parcelable so lists of discoveries travel in fragment arguments and saved state.
 */
public class Discovery implements Parcelable {
	private final String _ID;
	private final String title;
	private final String description;
	private final String imageName;
	private final Date date;
	private final String category;

	public Discovery(String _ID, String title, String description, String imageName, Date date,
			String category) {
		this._ID = _ID;
		this.title = title;
		this.description = description;
		this.imageName = imageName;
		this.date = date;
		this.category = category;
	}

	/**
	 * Reads the fields back in the order writeToParcel wrote them, and turns the long back into a
	 * Date from its milliseconds.
	 */
	private Discovery(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString(),
				new Date(in.readLong()), in.readString());
	}

	public String get_ID() {
		return _ID;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** The full path of the PNG file. */
	public String getImageName() {
		return imageName;
	}

	public Date getDate() {
		return date;
	}

	public String getCategory() {
		return category;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_ID);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(imageName);
		// The date is written as its millisecond value, so date must not be null here.
		dest.writeLong(date.getTime());
		dest.writeString(category);
	}

	public static final Parcelable.Creator<Discovery> CREATOR = new Parcelable.Creator<Discovery>() {
		@Override
		public Discovery createFromParcel(Parcel in) {
			return new Discovery(in);
		}

		@Override
		public Discovery[] newArray(int size) {
			return new Discovery[size];
		}
	};
}
