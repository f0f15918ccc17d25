/*
 * Opens the app's SQLite database by replacing the database file with a copy of a bundled asset
 * whenever SQLiteOpenHelper reports a create, upgrade or downgrade. The constructor runs one
 * readable open, which lets the helper callbacks set flags. It then closes that connection and
 * copies the asset if a flag is set. The copy is stamped with DATABASE_VERSION so later opens
 * match. One shared instance counts opened connections so close releases the database only after
 * the last user.
 */
package ralvivex.com.env;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Singleton helper that ships the database as a bundled asset and copies that asset over the app
 * database file whenever SQLiteOpenHelper reports a create or a version change.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 20009;

    private static final String DATABASE_NAME = "data.sqlite";

    private static final String DATABASE_ASSET_FILE = "data.jpg";

    private static File DATABASE_FILE;

    private final static String TAG = "SQLiteDatabaseAdapter";

    private static DBHelper mInstance;

    private Context mContext;

    /**
     * Set by onCreate or onUpgrade during the constructor's first open and checked right after it;
     * copyDatabase resets it only when the copy finishes.
     */
    private boolean mInvalidDatabaseFile = false;
    private boolean mIsUpgraded = false;
    /**
     * Raised by each get*Database call and lowered by close; the underlying database closes when
     * it returns to 0.
     */
    private int mOpenConnections = 0;



    /**
     * Order matters: the open must come first so the callbacks can set the flags, and the close
     * must come before the copy so the file is not held open while it is overwritten.
     */
    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        SQLiteDatabase db = null;

        try {
            // open database to check version and existence
            db = getReadableDatabase();

            // Balances the count raised by getReadableDatabase (1 back to 0), so super.close
            // really runs.
            if (db != null)
                close();

            DATABASE_FILE = mContext.getDatabasePath(DATABASE_NAME);

            // If the copy throws, its RuntimeException is not caught here, because only
            // SQLiteException is.
            if (mInvalidDatabaseFile)
                copyDatabase();

            if (mIsUpgraded)
                doUpgrade();
        } catch (SQLiteException e) {
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }

    }

    public static final DBHelper getInstance(Context context) {
        // The first call fixes the instance. Later calls return it whatever context they pass. The
        // application context keeps the singleton from holding an Activity.
        if (mInstance == null) mInstance = new DBHelper(context.getApplicationContext());
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only marks the file; the copy happens in the constructor after this open has closed.
        mInvalidDatabaseFile = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mInvalidDatabaseFile = true;
        mIsUpgraded = true;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A stored version higher than DATABASE_VERSION is handled like an upgrade, so the asset
        // replaces the file instead of SQLiteOpenHelper's default downgrade exception.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        mOpenConnections++;
        return db;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        mOpenConnections++;
        return db;
    }

    /**
     * The helper is shared, so the underlying database closes only when every getWritableDatabase
     * or getReadableDatabase has been matched by a close.
     */
    @Override
    public synchronized void close() {
        mOpenConnections--;
        if (mOpenConnections == 0) super.close();
    }

    private void copyDatabase() {
        InputStream myInput = null;
        OutputStream myOutput = null;

        try {
            AssetManager assetManager = mContext.getResources().getAssets();

            myInput = assetManager.open(DATABASE_ASSET_FILE);

            // Overwrites the existing database file in place, truncating whatever the helper had
            // created there.
            myOutput = new FileOutputStream(DATABASE_FILE);

            // The asset is streamed in 1024-byte chunks, so a 5000-byte asset takes five reads
            // before read returns -1.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Without the file, the next open creates it anew and copies the asset again.
            SQLiteDatabase.deleteDatabase(DATABASE_FILE);
            throw new RuntimeException("Copying " + DATABASE_ASSET_FILE + " failed", e);
        } finally {
            if (myInput != null)
                try {
                    myInput.close();
                } catch (IOException e) {
                }

            if (myOutput != null)
                try {
                    myOutput.close();
                } catch (IOException e) {
                }
        }

        // Runs after the streams are closed, so the new file is complete before it is opened to
        // set the version.
        setDatabaseVersion();

        mInvalidDatabaseFile = false;
    }

    private void setDatabaseVersion() {
        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, 0);
            // Matching user_version means SQLiteOpenHelper finds no version change on the next
            // open and calls neither onCreate nor onUpgrade.
            db.execSQL("PRAGMA user_version = " + DATABASE_VERSION);
        } catch (SQLiteException e) {
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
    }

    private void doUpgrade() {
    }

    /**
     * Fills tblDetail.ContentHead for every row with a plain-text excerpt of Content. All updates
     * share one transaction, which commits only if the loop finishes; otherwise endTransaction
     * rolls back.
     */
    private static void migrateContentHead(SQLiteDatabase db) {
        try {
            db.beginTransaction();

            String QUERY = "SELECT ID, Content FROM tblDetail ";

            Cursor cursor = db.rawQuery(QUERY, null);

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("ID"));
                    String content = cursor.getString(cursor.getColumnIndex("Content"));
                    // Removes h1/h2 elements with their text (on one line only, since '.' does not
                    // match newlines), turns the remaining HTML into text, drops comment blocks,
                    // and collapses double newlines.
                    String contentText = Html.fromHtml(content.replaceAll("<[hH][12]>.*</[hH][12]>", "")).toString().replaceAll("<!--.*//-->", "").replaceAll("\n\n", "\n").trim();



                    // A 300-character text is cut to its first 250 characters plus "...", giving
                    // 253; 250 or fewer stay as they are.
                    if (contentText.length() >250)
                        contentText = contentText.substring(0, 250) + "...";

                    ContentValues values = new ContentValues();
                    values.put("ContentHead", contentText);
                    db.update("tblDetail", values, "ID=?", new String[]{id + ""});

                    // Only logged as SQL text with quotes doubled; the real update above binds the
                    // ID as a parameter.
                    Log.v(TAG, "UPDATE TABLE tblDetail SET ContentHead='" + contentText.replace("'", "''") + "' WHERE ID=" + id);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
}
