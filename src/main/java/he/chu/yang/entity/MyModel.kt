/*
 * Records saved works' image paths in a SQLite table. save opens a helper on the Application,
 * inserts one row and closes the database.
 */
package he.chu.yang.entity

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import he.chu.yang.App

/** A saved work: [img] is the image file's path. */
class MyModel {

    var img: String = ""

    /** Stores the record in the app's database. */
    fun save() {
        // Needs App.instance, so this works only after App.onCreate has run. insertOrThrow throws
        // on a failed insert instead of returning -1.
        Database(App.instance).writableDatabase.use {
            it.insertOrThrow(TABLE, null, ContentValues().apply { put("img", img) })
        }
    }

    private class Database(context: Context) : SQLiteOpenHelper(context, DATABASE, null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            // id is assigned by SQLite, so saving the same path twice adds two rows.
            db.execSQL("CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, img TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        const val DATABASE = "app.db"
        const val TABLE = "my_model"
    }
}
