/*
 * Rebuilds a zza from a SafeParcel-encoded Parcel. The object header gives the offset where this
 * object's data ends. Tagged fields are then read until that offset, and the zza is built from the
 * two strings found.
 */
package app.appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zza;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AppSetIdCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int dataEnd = SafeParcelReader.validateObjectHeader(parcel);
    String appSetId = null;
    String appSetScope = null;
    while (parcel.dataPosition() < dataEnd) {
      int header = SafeParcelReader.readHeader(parcel);
      // Field 1 fills appSetId and field 2 fills appSetScope. Unknown ids are skipped by their
      // encoded size, so a missing field leaves its value null.
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          appSetId = SafeParcelReader.createString(parcel, header);
          break;
        case 2:
          appSetScope = SafeParcelReader.createString(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    // Checks that reading stopped exactly at dataEnd before the object is built.
    SafeParcelReader.ensureAtEnd(parcel, dataEnd);
    return new zza(appSetId, appSetScope);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zza[size];
  }
}
