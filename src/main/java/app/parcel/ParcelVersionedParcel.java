/*
 * Backs a VersionedParcel with an Android Parcel, so that fields are written and read by id within
 * a window of that parcel. Each field is a header of two ints, its size and its id, followed by
 * its value. setOutputField writes the header with size 0, and closeField goes back and fills in
 * the size once the value is written. readField walks the headers from position, skipping whole
 * fields by their sizes, until it finds the wanted id or passes the window's end.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import app.util.AppUtils;

import java.lang.reflect.Method;

public class ParcelVersionedParcel extends VersionedParcel {
    public final int endPosition;
    public final Parcel parcel;
    public final String prefix;
    /**
     * Id of the field whose size is still to be filled in, -1 before the first setOutputField.
     */
    public int pendingField;
    public final int startPosition;
    public final SparseIntArray positions;
    public int position;
    /**
     * Id of the last header readField read, -1 before any.
     */
    public int currentField;

    public ParcelVersionedParcel(Parcel parcel) {
        // The window runs from the parcel's current data position to its data size, with an empty
        // prefix and fresh method and class caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(),
                new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public ParcelVersionedParcel(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> readCache,
            ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.positions = new SparseIntArray();
        this.pendingField = -1;
        this.position = 0;
        this.currentField = -1;
        this.parcel = parcel;
        this.startPosition = start;
        this.endPosition = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public VersionedParcel createSubParcel() {
        Parcel parcel = this.parcel;
        int start = parcel.dataPosition();
        // The sub-parcel ends where this parcel's next field starts; while readField has not moved
        // position it is still startPosition, and the sub-parcel then runs to this parcel's end.
        int end = this.position;
        if(end == this.startPosition) {
            end = this.endPosition;
        }
        StringBuilder builder = new StringBuilder();
        // Shares this parcel's caches; its prefix is two spaces longer.
        return new ParcelVersionedParcel(parcel, start, end, AppUtils.appendTwoStrings(builder, this.prefix, "  "), this.mReadCache, this.mWriteCache, this.mParcelizerCache);
    }

    @Override
    public void closeField() {
        int field = this.pendingField;
        if(field >= 0) {
            int fieldStart = this.positions.get(field);
            Parcel parcel = this.parcel;
            int current = parcel.dataPosition();
            parcel.setDataPosition(fieldStart);
            // The size counts from the header itself, so it includes the 8 header bytes: a header
            // at 100 followed by one int leaves the position at 112 and writes 12, which readField
            // adds to reach the next header.
            parcel.writeInt(current - fieldStart);
            parcel.setDataPosition(current);
        }
    }

    @Override
    public boolean readField(int fieldId) {
        while(true) {
            int pos = this.position;
            int end = this.endPosition;
            if(pos >= end) {
                // At the window's end, the answer is true only when the last header read had this
                // id.
                return this.currentField == fieldId;
            }
            int current = this.currentField;
            if(current == fieldId) {
                return true;
            }
            // Ids are compared as decimal text: with current 12 and wanted 3, "12" sorts before
            // "3", so the walk goes on; with current 5 and wanted 3 it stops and reports the field
            // absent.
            if(String.valueOf(current).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            Parcel parcel = this.parcel;
            // Reads the header at position and moves position past the whole field. The parcel is
            // left just after the header, where this field's value starts.
            parcel.setDataPosition(this.position);
            int size = parcel.readInt();
            this.currentField = parcel.readInt();
            this.position += size;
        }
    }

    @Override
    public void setOutputField(int fieldId) {
        // Closing the previous field first fills in each size as fields are written one after
        // another; the last field is sized only by its own closeField call.
        this.closeField();
        this.pendingField = fieldId;
        this.positions.put(fieldId, this.parcel.dataPosition());
        Parcel parcel = this.parcel;
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        // The length goes first; a null array is written as -1, which readByteArray gives back as
        // null.
        this.parcel.writeByteArray(bytes);
    }

    @Override
    public void writeByteArray(byte[] bytes, int offset, int length) {
        this.parcel.writeByteArray(bytes, offset, length);
    }

    @Override
    public void writeCharSequence(CharSequence text) {
        TextUtils.writeToParcel(text, this.parcel, 0);
    }

    @Override
    public void writeInt(int value) {
        this.parcel.writeInt(value);
    }

    @Override
    public void writeLong(long value) {
        this.parcel.writeLong(value);
    }

    @Override
    public void writeFloat(float value) {
        this.parcel.writeFloat(value);
    }

    @Override
    public void writeDouble(double value) {
        this.parcel.writeDouble(value);
    }

    @Override
    public void writeString(String value) {
        this.parcel.writeString(value);
    }

    @Override
    public void writeStrongBinder(IBinder binder) {
        this.parcel.writeStrongBinder(binder);
    }

    @Override
    public void writeParcelable(Parcelable value) {
        this.parcel.writeParcelable(value, 0);
    }

    @Override
    public void writeBoolean(boolean value) {
        // A boolean takes a whole int, 1 for true and 0 for false.
        this.parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public void writeStrongInterface(IInterface value) {
        this.parcel.writeStrongInterface(value);
    }

    @Override
    public void writeBundle(Bundle bundle) {
        this.parcel.writeBundle(bundle);
    }

    @Override
    public int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public long readLong() {
        return this.parcel.readLong();
    }

    @Override
    public float readFloat() {
        return this.parcel.readFloat();
    }

    @Override
    public double readDouble() {
        return this.parcel.readDouble();
    }

    @Override
    public String readString() {
        return this.parcel.readString();
    }

    @Override
    public IBinder readStrongBinder() {
        return this.parcel.readStrongBinder();
    }

    @Override
    public byte[] readByteArray() {
        return this.parcel.createByteArray();
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T readParcelable() {
        // Classes are loaded with this class's class loader.
        return (T) this.parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public Bundle readBundle() {
        return this.parcel.readBundle(getClass().getClassLoader());
    }

    @Override
    public boolean readBoolean() {
        // Any non-zero int reads as true.
        return this.parcel.readInt() != 0;
    }
}
