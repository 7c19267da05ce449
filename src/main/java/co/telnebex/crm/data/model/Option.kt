/*
 * Carries one named option through Android Parcels; writeToParcel and CREATOR must keep the same
 * field order: flag, optional id, name, value.
 */
package co.telnebex.crm.data.model

import android.os.Parcel
import android.os.Parcelable

data class Option(
        val optionId: Int? = null,
        var optionName: String? = null,
        var optionValue: String? = null
) : Parcelable{


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Option> = object : Parcelable.Creator<Option> {
            // A leading 0 marks a null optionId, otherwise the id follows
            override fun createFromParcel(source: Parcel): Option = Option(
                    if (source.readInt() == 0) null else source.readInt(),
                    source.readString(),
                    source.readString()
            )
            override fun newArray(size: Int): Array<Option?> = arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because no file descriptors or other special objects are written.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // A flag of 0 or 1 goes before the id because a parcel int cannot be null; for example,
        // optionId 7 writes 1 then 7.
        if (optionId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(optionId)
        }
        writeString(optionName)
        writeString(optionValue)
    }


}
