/*
 * Rebuilds a zzc from a SafeParcel-encoded Parcel, reading a string and an int. The object header
 * bounds the loop, and unknown fields are skipped.
 */
package app.appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zzc;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AppSetScopeCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int dataEnd = SafeParcelReader.validateObjectHeader(parcel);
    String scopeAppId = null;
    int scope = 0;
    while (parcel.dataPosition() < dataEnd) {
      int header = SafeParcelReader.readHeader(parcel);
      // Field 1 is the string and field 2 is the int. An absent field 2 leaves scope at 0, and an
      // absent field 1 leaves scopeAppId null.
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          scopeAppId = SafeParcelReader.createString(parcel, header);
          break;
        case 2:
          scope = SafeParcelReader.readInt(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, dataEnd);
    return new zzc(scopeAppId, scope);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzc[size];
  }
}
