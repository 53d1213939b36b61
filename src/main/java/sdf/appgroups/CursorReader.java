/*
 * Static helpers that read a named column from a Cursor's current row; readBoolean treats only the
 * integer 1 as true.
 */
package sdf.appgroups;

import android.database.Cursor;

public final class CursorReader {
   public static final String readString(Cursor cursor, String columnName) {
      int columnIndex = cursor.getColumnIndex(columnName);
      return cursor.getString(columnIndex);
   }

   public static final boolean readBoolean(Cursor cursor, String columnName) {
      return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
   }
}
