package com.prinevia.net;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The threat's forensic JSON is stored encoded (Base64 of its UTF-8): encode() on the way in, and
 * this cursor hands the "threatForensicJSON" column back decoded.
 */
public class ForensicJsonCodec extends CursorWrapper {

    private final int column;

    public ForensicJsonCodec(Cursor cursor) {
        super(cursor);
        column = cursor.getColumnIndex("threatForensicJSON");
    }

    @Override
    public String getString(int columnIndex) {
        String value = super.getString(columnIndex);
        if (columnIndex != column || value == null) {
            return value;
        }
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static String encode(String json) {
        return json == null ? null : Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
