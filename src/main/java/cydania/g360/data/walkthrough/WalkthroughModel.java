/*
 * Holds one walkthrough screen: id, title, description, blob id and colour are filled by Gson from
 * the capitalised JSON names, plus an image resource id and a local shown flag. It is both
 * Serializable and Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR rebuilds instances through that constructor.
 */
package cydania.g360.data.walkthrough;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WalkthroughModel implements Serializable, Parcelable
{
	@SerializedName("Id")
	public String id;

	@SerializedName("Title")
	public String title;

	@SerializedName("Description")
	public String description;

	@SerializedName("EntityBlobId")
	public String blobId;

	@SerializedName("Color")
	public String color;
	/**
	 * Has no SerializedName annotation, so Gson matches it under its own field name.
	 */
	public int imageId;

	private boolean shown; // view status of this Model

	public WalkthroughModel(String id, String title, String description, String blobId, String color, int imageId)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.blobId = blobId;
		this.color = color;
		this.imageId = imageId;
		// Every newly built model starts as not shown; only the parcel path can restore true.
		this.shown = false;
	}

	/**
	 * The read order must match writeToParcel field for field, or values land in the wrong fields.
	 */
	private WalkthroughModel(Parcel in)
	{
		id = in.readString();
		title = in.readString();
		description = in.readString();
		blobId = in.readString();
		color = in.readString();
		imageId = in.readInt();
		// The flag travels as an int because it is written as 1 or 0; any non-zero value reads
		// back as true.
		shown = in.readInt() != 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i)
	{
		parcel.writeString(id);
		parcel.writeString(title);
		parcel.writeString(description);
		parcel.writeString(blobId);
		parcel.writeString(color);
		parcel.writeInt(imageId);
		parcel.writeInt(shown ? 1 : 0);
	}

	public static final Parcelable.Creator<WalkthroughModel> CREATOR = new Parcelable.Creator<WalkthroughModel>()
	{
		public WalkthroughModel createFromParcel(Parcel in)
		{
			return new WalkthroughModel(in);
		}

		public WalkthroughModel[] newArray(int size)
		{
			return new WalkthroughModel[size];
		}
	};

	public boolean isShown()
	{
		return shown;
	}

	public void setShown(boolean shown)
	{
		this.shown = shown;
	}
}
