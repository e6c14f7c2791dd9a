// Stand-in for app.cash.sqldelight:android-driver (served only as an Android AAR): the one
// constructor the app calls, opening the named database file in the app's database directory
// through sqldelight's JVM SQLite driver, which creates the schema on first open.
package app.cash.sqldelight.driver.android

import android.content.Context
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.util.Properties

class AndroidSqliteDriver(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    context: Context,
    name: String?,
) : SqlDriver by JdbcSqliteDriver(
    if (name == null) JdbcSqliteDriver.IN_MEMORY
    else "jdbc:sqlite:" + context.getDatabasePath(name).also { it.parentFile?.mkdirs() }.path,
    Properties(),
    schema,
)
