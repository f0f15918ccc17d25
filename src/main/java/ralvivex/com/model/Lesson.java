/*
 * Loads one lesson's full row by id and writes its favourite flag back, keeping the object's field
 * in step with the table.
 */
package ralvivex.com.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Lesson {
    public int lessonId;
    public String title;
    public String contentHtml;
    public boolean favorite;

    /** Returns null when no lesson has the id. */
    public static Lesson load(SQLiteDatabase db, int lessonId) {
        Cursor cursor = db.rawQuery("SELECT Title, Content, Favorite FROM tblDetail WHERE ID = ?"
                , new String[]{lessonId + ""});
        try {
            if (!cursor.moveToFirst())
                return null;
            Lesson lesson = new Lesson();
            lesson.lessonId = lessonId;
            lesson.title = cursor.getString(0);
            lesson.contentHtml = cursor.getString(1);
            // Any non-zero stored value reads as favourite.
            lesson.favorite = cursor.getInt(2) != 0;
            return lesson;
        } finally {
            cursor.close();
        }
    }

    public void setFavorite(SQLiteDatabase db, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("Favorite", favorite ? 1 : 0);
        // The field is set after the update call whether or not a row had this id, so a missing
        // lesson still shows the new value in memory.
        db.update("tblDetail", values, "ID=?", new String[]{lessonId + ""});
        this.favorite = favorite;
    }
}
