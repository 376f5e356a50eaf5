/*
 * Carries a recording type and a duration in minutes, filled either from an XML element by
 * parseFromXML or from a Parcel. writeToParcel and the Parcel constructor must handle the two ints
 * in the same order, type first then duration. Otherwise values come back swapped after being
 * passed between Android components.
 */
package cydania.g360.data.state;

import android.os.Parcel;
import android.os.Parcelable;

import dravaria.android.aMobis.util.kXML.kXMLElement;

public class DayRecordingInfo implements Parcelable {
    private int recordingType;
    private int durationMinutes;

    public static final Parcelable.Creator<DayRecordingInfo> CREATOR = new Parcelable.Creator<DayRecordingInfo>()
    {
        @Override
        public DayRecordingInfo createFromParcel(Parcel in)
        {
            return new DayRecordingInfo(in);
        }

        @Override
        public DayRecordingInfo[] newArray(int size)
        {
            return new DayRecordingInfo[size];
        }
    };

    public DayRecordingInfo()
    {
    }

    public DayRecordingInfo(Parcel in)
    {
        this.recordingType = in.readInt();
        this.durationMinutes = in.readInt();
    }

    /**
     * Both values get 0, passed as the default, when the element lacks the property.
     */
    public void parseFromXML(kXMLElement xmlElement)
    {
        recordingType = xmlElement.getProperty("recordingType", 0);
        durationMinutes = xmlElement.getProperty("durationMinutes", 0);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(recordingType);
        dest.writeInt(durationMinutes);
    }


    public int getDurationMinutes()
    {
        return durationMinutes;
    }

    public int getRecordingType()
    {
        return recordingType;
    }
}
