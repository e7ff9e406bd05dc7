/*
 * Room storage for report attempts: one table of logs, a DAO that streams the logs newest first,
 * counts successes and deletes them all, and a builder for the database file. Each call to get
 * builds a new database instance.
 */
package cn.nortedex.monitoring.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

@Entity(tableName = "report_logs")
data class ReportLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val packageName: String,
    val content: String,
    val url: String,
    val success: Boolean,
    val result: String,
    val attempts: Int,
    val createdAt: Long,
)

@Dao
interface ReportLogDao {
    @Insert
    suspend fun insert(log: ReportLog)

    /**
     * Rows with equal timestamps are ordered by id, so the later insert still comes first.
     */
    @Query("SELECT * FROM report_logs ORDER BY createdAt DESC, id DESC")
    fun observeAll(): Flow<List<ReportLog>>

    /**
     * Room stores a Boolean as an integer, so success = 1 matches the successful reports.
     */
    @Query("SELECT COUNT(*) FROM report_logs WHERE success = 1")
    suspend fun successCount(): Int

    @Query("DELETE FROM report_logs")
    suspend fun clear()
}

@Database(entities = [ReportLog::class], version = 1, exportSchema = false)
abstract class ReportDatabase : RoomDatabase() {
    abstract fun reportLogDao(): ReportLogDao

    companion object {
        fun get(context: Context): ReportDatabase =
            Room.databaseBuilder(context, ReportDatabase::class.java, "reports.db").build()
    }
}
