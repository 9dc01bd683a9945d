package app.appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zzc;

import parcelutil.ParcelReader;

public final class AppSetScopeCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int dataEnd = ParcelReader.readObjectEnd(parcel);
    String scopeAppId = null;
    // If field 2 is absent the scope stays 0; a missing field 1 leaves the id null.
    int scope = 0;
    while (parcel.dataPosition() < dataEnd) {
      int header = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(header)) {
        case 1:
          scopeAppId = ParcelReader.readString(parcel, header);
          break;
        case 2:
          scope = ParcelReader.readInt(parcel, header);
          break;
        // Unknown field ids are skipped so the loop still reaches the recorded object end.
        default:
          ParcelReader.skipField(parcel, header);
      }
    }
    ParcelReader.ensureAtEnd(parcel, dataEnd);
    return new zzc(scopeAppId, scope);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzc[size];
  }
}
