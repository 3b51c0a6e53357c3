/*
 * Prepares the on-device bus SQLite database from a zipped raw resource and keeps one usable copy
 * with extra bus_stop indexes. checkDatabase drives the process. It wipes the directory when the
 * stored install version is older than the app version code. It then either indexes the existing
 * file or first unzips a fresh one, running each step as a Loading task on the companion's
 * loadingStore and rechecking DatabaseManager's test query afterwards. Indexing works on a
 * .indexing copy, which is renamed to .indexed only after every index exists;
 * clearDatabaseDirectory later keeps just the newest, most finished file.
 */
package net.velrotor.android.koreabus.manager

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.io.File
import java.io.InputStream

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.activity.LoadingStore
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.android.koreabus.utility.log
import net.velrotor.koreabusappcore.util.FileUtil

import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils

class DatabaseFileManager {

    /**
     * Holds state shared by every call: the loading store that runs the background steps, the
     * unzip listener and the isIndexing flag; contextId and loadingStore are built once from the
     * application instance.
     */
    companion object : LoadingStore {
        override val contextId = KoreaBusApplication.instance.newContextId()
        override val loadingStore = KoreaBusApplication.instance.createLoadingStore(contextId)


        fun checkDatabase() {
            val preferences = KoreaBusApplication.context.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
            // A missing key reads as 0, so a first install counts as older than any positive
            // version code.
            val databaseVersion = preferences.getLong(Configuration.Key.INSTALLED_DATABASE_VERSION.string, 0L)

            if (databaseVersion < KoreaBusApplication.versionCode) {
                deleteDatabase()
            }

            fun createIndexedDatabase() {
                var valid = false

                // valid is written inside the loading task and read in then, so only a freshly
                // created .indexed file leads to the DatabaseManager reset and recheck.
                Loading("DatabaseIndexing") {
                    valid = createIndexedDatabaseFileIfRequired()
                }.then {
                    if (valid == false) {
                        return@then
                    }

                    // removeInstance is called before the test query only on this path, after a
                    // new indexed file was written.
                    DatabaseManager.removeInstance()
                    DatabaseManager.instance?.checkTestQuery()
                }.start(loadingStore)
            }

            fun unzip() {
                // Unzipping always comes before indexing here: the then block rechecks the
                // database and only then starts createIndexedDatabase.
                Loading("UnzipDatabase") {
                    unzipDatabaseFile()
                }.then {
                    DatabaseManager.instance?.checkTestQuery()
                    createIndexedDatabase()
                }.start(loadingStore)
            }

            when {
                // A null instance and a failed test query both lead to the delete-and-unzip path.
                DatabaseManager.instance?.checkTestQuery() == true -> {
                    createIndexedDatabase()
                }

                else -> {
                    deleteDatabase()
                    unzip()
                }
            }
        }

        private fun getDatabaseDirectory(): File {
            return getContext().getDir("db", Context.MODE_PRIVATE)
        }

        private fun getContext(): Context {
            return KoreaBusApplication.instance
        }

        /**
         * Keeps one database file in the db directory and deletes the rest, returning the kept
         * file, or null when the directory is missing or holds no matching file.
         */
        fun clearDatabaseDirectory(): File? {
            val directory = getDatabaseDirectory()

            if (directory.exists() == false) {
                return null
            }


            // Only top-level files ending in .db, .indexed or .indexing are considered; db.zip and
            // other files are left alone.
            val databaseFiles = FileUtils.listFiles(directory, arrayOf("db", indexedFilenameSuffix, indexingFilenameSuffix), false).toMutableList()

            // Sorts ascending by the version in the name, then by stage, so the last entry has the
            // highest version and, within that version, .indexed beats .db, which beats .indexing.
            // Example: bus.3.db (version 3, priority 2) and bus.3.db.indexed (version 3, priority
            // 3) leave bus.3.db.indexed last, and bus.2.db.indexed sorts before both.
            databaseFiles.sortWith { file1, file2 ->
                val result = file1.getDatabaseVersion() - file2.getDatabaseVersion()
                if (result != 0) {
                    return@sortWith result
                }

                fun File.priorityValue(): Int {
                    return when {
                        name.endsWith(".${indexedFilenameSuffix}") -> {
                            3
                        }

                        name.endsWith(".db") -> {
                            2
                        }

                        else -> {
                            1
                        }
                    }
                }

                return@sortWith file1.priorityValue() - file2.priorityValue()
            }

            val lastDatabaseFile = databaseFiles.lastOrNull()

            // Every file except the last one is deleted, and the result of each delete is not
            // checked.
            databaseFiles.forEach { file ->
                if (file == lastDatabaseFile)
                    return@forEach

                file.delete()
            }


            return lastDatabaseFile
        }

        private const val indexingFilenameSuffix = "indexing"
        private const val indexedFilenameSuffix = "indexed"

        var databaseFileUnzipListener: DatabaseFileUnzipListener? = null

        @Synchronized
        fun unzipDatabaseFile(): Boolean {
            var inputStream: InputStream? = null;
            try {
                // Listener calls run in this order: copy start, unzip start, then succeed, or
                // failed as soon as any step throws.
                this.databaseFileUnzipListener?.onDatabaseFileCopyStart()

                val dbDirectory = getDatabaseDirectory()

                // mkdirs runs when the path is missing or is not a directory; the next check
                // throws if the path still does not exist.
                if (dbDirectory.exists() == false || (dbDirectory.exists() && dbDirectory.isDirectory == false)) {
                    dbDirectory.mkdirs()
                }

                if (dbDirectory.exists() == false) {
                    throw Exception("database directory is not created.")
                }


                val dbZipFile = File(dbDirectory, "db.zip")
                // Everything already in the directory, subdirectories included, is removed before
                // the zip is written, so unzipping starts from an empty directory.
                dbDirectory.listFiles()?.forEach { it.deleteRecursively() }
                dbZipFile.delete()
                dbZipFile.createNewFile()
                inputStream = getContext().resources.openRawResource(R.raw.db)

                if (inputStream == null) {
                    throw Exception("open raw resource db is not open.")
                }

                FileUtils.copyInputStreamToFile(inputStream, dbZipFile)


                this.databaseFileUnzipListener?.onDatabaseFileUnzipStart()

                FileUtil.unzip(dbZipFile, dbDirectory, false)

                // If unzip throws, this delete is skipped and db.zip stays in the directory until
                // it is next cleared.
                dbZipFile.delete()

                this.databaseFileUnzipListener?.onDatabaseFileUnzipSucceed()
            } catch (e : Exception) {
                this.databaseFileUnzipListener?.onDatabaseFileUnzipFailed(e)
                return false
            } finally {
                // The raw resource stream is closed on both success and failure.
                inputStream?.close()
            }

            return true
        }

        fun deleteDatabase() {
            // Deletes only top-level entries; File.delete leaves non-empty subdirectories in
            // place.
            getDatabaseDirectory().listFiles().forEach { it.delete() }
        }


        /**
         * Reads the second dot-separated part of the name as the version: bus.12.db gives 12,
         * while bus.db or a name with no dot gives -1.
         */
        fun databseVersionOf(file : File) : Int {
            return try {
                StringUtils.split(file.name, '.')[1].toInt()
            } catch (e: Exception) {
                -1
            }
        }

        /**
         * Set while a copy is being indexed so that a second call returns false at once; both the
         * success path and the catch reset it.
         */
        private var isIndexing = false

        /**
         * True when any one of the four indexes created below is missing.
         */
        private fun isNeedIndexing(db: SQLiteDatabase): Boolean {
            return DatabaseManager.isIndexExists(db, "idx_bus_stop_shortbstopid_bstopid_area") == false
                    || DatabaseManager.isIndexExists(db, "idx_bus_stop_shortbstopid_area") == false
                    || DatabaseManager.isIndexExists(db, "idx_bus_stop_bstopid_area") == false
                    || DatabaseManager.isIndexExists(db, "idx_bus_stop_consonant") == false
        }

        /**
         * @return 색인 파일을 새로 생성한 경우에만 true
         */
        fun createIndexedDatabaseFileIfRequired(): Boolean {
            // Only the file kept by clearDatabaseDirectory is used, and if it already ends in
            // .indexed there is nothing to do.
            try {
                if (isIndexing) {
                    return false
                }

                val databaseFile = clearDatabaseDirectory() ?: return false

                if (databaseFile.name.endsWith(".${indexedFilenameSuffix}")) {
                    return false
                }

                isIndexing = true
                val start = System.currentTimeMillis()

                // Indexes are built on a copy with .indexing appended, for example
                // bus.3.db.indexing, so the original stays untouched until the copy is complete.
                val indexingFile = File(databaseFile.canonicalPath + ".${indexingFilenameSuffix}")

                FileUtils.copyFile(databaseFile, indexingFile)

                val db = SQLiteDatabase.openDatabase(indexingFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)

                // endTransaction commits only if setTransactionSuccessful was reached; if the
                // check below throws, the new indexes roll back, the database is closed and the
                // catch returns false.
                db.beginTransaction()
                try {

                if (DatabaseManager.isIndexExists(db, "idx_bus_stop_shortbstopid_bstopid_area") == false) {
                    db.execSQL("CREATE INDEX idx_bus_stop_shortbstopid_bstopid_area ON bus_stop (shortBstopid, bstopid, area)")
                }

                if (DatabaseManager.isIndexExists(db, "idx_bus_stop_shortbstopid_area") == false) {
                    db.execSQL("CREATE INDEX idx_bus_stop_shortbstopid_area ON bus_stop (shortbstopid, area)")
                }

                if (DatabaseManager.isIndexExists(db, "idx_bus_stop_bstopid_area") == false) {
                    db.execSQL("CREATE INDEX idx_bus_stop_bstopid_area ON bus_stop (bstopid, area)")
                }

                if (DatabaseManager.isIndexExists(db, "idx_bus_stop_consonant") == false) {
                    db.execSQL("CREATE INDEX idx_bus_stop_consonant ON bus_stop (consonant)")
                }

                if (isNeedIndexing(db)) {
                    throw Exception("all required index is not created.")
                }

                db.setTransactionSuccessful()
                } finally {
                db.endTransaction()
                db.close()
                }


                // The finished copy takes the name with .indexed appended, and any old file with
                // that name is deleted first. On the next clearDatabaseDirectory, the .indexed
                // file outranks the same-version .db, which is then deleted.
                val indexedFile = File(databaseFile.parent, databaseFile.name + ".${indexedFilenameSuffix}")

                indexedFile.delete()
                indexingFile.renameTo(indexedFile)

                isIndexing = false

                val end = System.currentTimeMillis()

                log.i("create index finished. duration = ${end - start}\"")


            } catch (e: Exception) {
                isIndexing = false
                log.e(e)
                return false
            }

            return true
        }

    }

    /**
     * Progress callbacks from unzipDatabaseFile, invoked synchronously on the thread that runs it.
     */
    interface DatabaseFileUnzipListener {
        fun onDatabaseFileCopyStart()
        fun onDatabaseFileUnzipStart()
        fun onDatabaseFileUnzipSucceed()
        fun onDatabaseFileUnzipFailed(e : Exception)
    }

}
