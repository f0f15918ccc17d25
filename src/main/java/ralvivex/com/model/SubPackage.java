/*
 * Holds one sub-package of a package group, read at a column offset so that both its own query and
 * the joined lesson query can build it.
 */
package ralvivex.com.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SubPackage {
    public int packageGroupId;
    public int subPackageId;
    public String title;
    /** Null until the lessons are loaded. */
    public List<LessonSummary> lessons;

    /** Reads ID, PackageGroupID and Title from the cursor, starting at the given column. */
    SubPackage(Cursor cursor, int column) {
        // The column order is ID, PackageGroupID, Title, which differs from the field order;
        // offset 4 in DetailedLessonSummary lands on s.ID.
        subPackageId = cursor.getInt(column);
        packageGroupId = cursor.getInt(column + 1);
        title = cursor.getString(column + 2);
    }

    public static List<SubPackage> loadList(SQLiteDatabase db, int packageGroupId) {
        List<SubPackage> list = new ArrayList<SubPackage>();
        Cursor cursor = db.rawQuery("SELECT ID, PackageGroupID, Title FROM tblSubPackage"
                + " WHERE PackageGroupID = ? ORDER BY ID", new String[]{packageGroupId + ""});
        try {
            while (cursor.moveToNext())
                list.add(new SubPackage(cursor, 0));
        } finally {
            cursor.close();
        }
        return list;
    }
}
