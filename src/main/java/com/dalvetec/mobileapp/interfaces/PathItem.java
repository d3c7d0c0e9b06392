/*
 * Parcelable list entry that exposes a name, a date string, size text, ids and an icon resource.
 */
package com.dalvetec.mobileapp.interfaces;

import android.os.Parcelable;

public interface PathItem extends Parcelable {
    String getDateString();

    String getName();

    Long getPid();

    String getFileSizeHuman();

    Long getSyncId();

    int getIconId();
}
