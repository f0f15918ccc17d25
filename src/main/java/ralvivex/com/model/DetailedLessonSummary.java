/*
 * Runs one joined query over lessons, their sub-package and their package group, and only the
 * WHERE clause and its arguments change from loader to loader. Each public loader builds its
 * filter and passes it to query. That method appends the title ordering, turns each row into three
 * model objects and closes the cursor even when reading fails.
 */
package ralvivex.com.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A lesson summary with the package group and sub-package it belongs to. Every list comes sorted
 * by title.
 */
public class DetailedLessonSummary {
    /**
     * The readers depend on this column layout: lesson columns at 0 to 3, sub-package ID,
     * PackageGroupID and Title at 4 to 6, and group ID and Name at 7 and 8.
     */
    private static final String QUERY = "SELECT " + LessonSummary.COLUMNS
            + ", s.ID, s.PackageGroupID, s.Title, g.ID, g.Name"
            + " FROM tblDetail d JOIN tblSubPackage s ON s.ID = d.SubPackageID"
            + " JOIN tblPackageGroup g ON g.ID = s.PackageGroupID";

    /** A keyword matches the title or the content, whatever the letter case. */
    private static final String KEYWORD_MATCH = " (d.Title LIKE ? OR d.Content LIKE ?)";

    public LessonSummary lessonSummary;
    public PackageGroup packageGroup;
    public SubPackage subPackage;

    public static List<DetailedLessonSummary> loadList(SQLiteDatabase db, String keyword) {
        // Wraps the keyword for a substring match, so "coffee" becomes "%coffee%", bound twice:
        // once for the title and once for the content. A % or _ inside the keyword acts as a LIKE
        // wildcard.
        String like = "%" + keyword + "%";
        return query(db, " WHERE" + KEYWORD_MATCH, like, like);
    }

    public static List<DetailedLessonSummary> loadList(SQLiteDatabase db, String keyword, int packageGroupId) {
        String like = "%" + keyword + "%";
        // The group id is bound as text and comes first, matching the order of the placeholders.
        return query(db, " WHERE g.ID = ? AND" + KEYWORD_MATCH, packageGroupId + "", like, like);
    }

    public static List<DetailedLessonSummary> loadFavoriteList(SQLiteDatabase db) {
        return query(db, " WHERE d.Favorite = 1");
    }

    public static List<DetailedLessonSummary> loadFavoriteList(SQLiteDatabase db, String keyword) {
        String like = "%" + keyword + "%";
        return query(db, " WHERE d.Favorite = 1 AND" + KEYWORD_MATCH, like, like);
    }

    private static List<DetailedLessonSummary> query(SQLiteDatabase db, String where, String... args) {
        List<DetailedLessonSummary> list = new ArrayList<DetailedLessonSummary>();
        Cursor cursor = db.rawQuery(QUERY + where + " ORDER BY d.Title", args);
        try {
            while (cursor.moveToNext()) {
                DetailedLessonSummary item = new DetailedLessonSummary();
                item.lessonSummary = new LessonSummary(cursor);
                // Offsets 4 and 7 follow the column layout of QUERY; they must change together
                // with it.
                item.subPackage = new SubPackage(cursor, 4);
                item.packageGroup = new PackageGroup(cursor, 7);
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
