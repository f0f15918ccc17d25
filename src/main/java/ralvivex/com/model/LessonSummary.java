/*
 * Reads the short form of a lesson from a cursor whose first four columns follow COLUMNS, and
 * lists the lessons of one sub-package ordered by id.
 */
package ralvivex.com.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LessonSummary {
    /** The columns that the constructor reads, in its order; d stands for tblDetail. */
    static final String COLUMNS = "d.ID, d.Title, d.ContentHead, d.Favorite";

    public int lessonId;
    public String title;
    public String summary;
    public boolean favorite;

    /**
     * Reads positions 0 to 3, so any query that uses it must select COLUMNS first;
     * DetailedLessonSummary relies on this.
     */
    LessonSummary(Cursor cursor) {
        lessonId = cursor.getInt(0);
        title = cursor.getString(1);
        summary = cursor.getString(2);
        favorite = cursor.getInt(3) != 0;
    }

    public static List<LessonSummary> loadList(SQLiteDatabase db, int packageGroupId, int subPackageId) {
        List<LessonSummary> list = new ArrayList<LessonSummary>();
        Cursor cursor = db.rawQuery("SELECT " + COLUMNS
                + " FROM tblDetail d JOIN tblSubPackage s ON s.ID = d.SubPackageID"
                + " WHERE s.PackageGroupID = ? AND s.ID = ? ORDER BY d.ID"
                , new String[]{packageGroupId + "", subPackageId + ""});
        try {
            while (cursor.moveToNext())
                list.add(new LessonSummary(cursor));
        } finally {
            cursor.close();
        }
        return list;
    }
}
