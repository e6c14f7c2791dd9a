package com.seldaro.auth.core.handler

import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException

/**
 * Run the one-time guest data migration and surface the outcome to [onComplete].
 *
 * The surrounding [runCatching] turns a throw inside migrate into a failed
 * result that is logged. Cancellation is rethrown, so a cancelled run reports
 * nothing to [onComplete].
 */
internal suspend fun AuthHandler.runGuestDataMigration(
  guestId: String,
  realUserId: String,
  onComplete: ((Result<Unit>) -> Unit)?,
) {
  // runCatching also traps cancellation, which onFailure rethrows. The map step drops the
  // migrator's return value, so onComplete only sees success or failure.
  val outcome = runCatching { guestDataMigrator.migrate(guestId, realUserId) }
    .map { }
    .onFailure { ex ->
      if (ex is CancellationException) throw ex
      SeldaroLogger.e("AuthHandler", "migrateGuestData failed for guest=$guestId user=$realUserId: ${ex.message}", ex)
    }
  onComplete?.invoke(outcome)
}
