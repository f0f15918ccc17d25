/*
 * Holds a package group's id and name, read either from its own table or from a wider joined row
 * at a given column offset.
 */
package ralvivex.com.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PackageGroup {
    public int packageGroupId;
    public String name;

    /** Reads ID and Name from the cursor, starting at the given column. */
    PackageGroup(Cursor cursor, int column) {
        packageGroupId = cursor.getInt(column);
        name = cursor.getString(column + 1);
    }

    public static List<PackageGroup> loadList(SQLiteDatabase db) {
        List<PackageGroup> list = new ArrayList<PackageGroup>();
        // Ordered by ID; MainActivity keeps this order for its rows.
        Cursor cursor = db.rawQuery("SELECT ID, Name FROM tblPackageGroup ORDER BY ID", null);
        try {
            while (cursor.moveToNext())
                list.add(new PackageGroup(cursor, 0));
        } finally {
            cursor.close();
        }
        return list;
    }
}
