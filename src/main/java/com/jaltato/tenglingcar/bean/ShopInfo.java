/*
 * A plain value of four public fields that passes between screens as a Parcelable, written out and
 * read back field by field.
 */
package com.jaltato.tenglingcar.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the shop page. Type 0 is a banner, whose name and price the lists do not show.
 */
public class ShopInfo implements Parcelable {

    public int type;
    public int imageRes;
    public String name;
    public String price;

    public ShopInfo(int type, int imageRes, String name, String price) {
        this.type = type;
        this.imageRes = imageRes;
        this.name = name;
        this.price = price;
    }

    /**
     * Reads in exactly the order writeToParcel writes, int, int, string, string; a change on one
     * side must be mirrored on the other.
     */
    protected ShopInfo(Parcel in) {
        this(in.readInt(), in.readInt(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(imageRes);
        dest.writeString(name);
        dest.writeString(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is what lookups such as getParcelable use to rebuild the object from a parcel.
     */
    public static final Creator<ShopInfo> CREATOR = new Creator<ShopInfo>() {
        @Override
        public ShopInfo createFromParcel(Parcel in) {
            return new ShopInfo(in);
        }

        @Override
        public ShopInfo[] newArray(int size) {
            return new ShopInfo[size];
        }
    };
}
