/*
 * Writes the whole model as one JSON string and reads it back with Gson into the class the creator
 * was made for.
 */
package json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/** A model that travels in a Parcel as its Gson text. */
public abstract class GsonParcelable implements Parcelable {

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) { out.writeString(new Gson().toJson(this)); }

    /** The CREATOR of such a model class. */
    public static <T> Creator<T> creator(Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) { return new Gson().fromJson(in.readString(), type); }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) { return (T[]) Array.newInstance(type, size); }
        };
    }
}
