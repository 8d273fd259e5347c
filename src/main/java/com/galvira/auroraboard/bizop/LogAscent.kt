/*
 * Checks the ascent details, builds and saves the ascent, folds it into the stats for that climb
 * at that angle, and then starts a sync. The user's most recent ascent there is read before the
 * new one is saved, and the stats step uses it to tell a repeat from a first ascent. Stats change
 * only when the user record is found. Failed validation throws before anything is saved.
 */
package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.createAscentFromAscentDetails
import com.galvira.auroraboard.service.AllServices

// Validates and saves the ascent, updates the stats of the climb at the given
// angle and starts a sync.
public fun fullLogAscent(ascentDetails: AscentDetails): Ascent {
  val validationFailures = AllServices.validateAscentDetails(ascentDetails)
  if (validationFailures.isNotEmpty()) {
    throw ValidationException(validationFailures)
  }

  val ascent = createAscentFromAscentDetails(ascentDetails)

  // This read must come before saveAscent, so it sees only earlier ascents and never the one being
  // logged now.
  val existingAscent = AllServices.readMostRecentAscent(
      ascentDetails.climbUUID,
      ascentDetails.angle,
      ascentDetails.userID,
  )

  AllServices.saveAscent(ascent)

  val user = AllServices.readUser(ascentDetails.userID)
  if (user != null) {
    val climbStat = AllServices.readClimbStat(ascentDetails.climbUUID, ascentDetails.angle)
    if (climbStat != null) {
      // A benchmark ascent sets the benchmark to its own difficulty. Any other ascent keeps the
      // stored benchmark, which may be null.
      val benchmarkDifficulty = if (ascent.isBenchmark) ascent.difficulty.toDouble() else climbStat.benchmarkDifficulty
      if (existingAscent != null) {
        // The user already had an ascent here: replace its share in the averages.
        val difficultyTotal = climbStat.difficultyAverage * climbStat.ascensionistCount.toDouble()
        // This swaps the user's old value for the new one and keeps the count. For example, with 4
        // ascensionists and an average of 20 the total is 80, and replacing an old 18 with a new
        // 22 gives (80 - 18 + 22) / 4 = 21.
        val localDifficultyAverage = (difficultyTotal - existingAscent.difficulty + ascent.difficulty) / climbStat.ascensionistCount
        val qualityTotal = climbStat.qualityAverage * climbStat.ascensionistCount.toDouble()
        val localQualityAverage = (qualityTotal - existingAscent.quality + ascent.quality) / climbStat.ascensionistCount

        // The shown difficulty is the benchmark if there is one, and otherwise the local average.
        // The first ascent stays with the stored user only if its time is strictly earlier; on a
        // tie this user takes it.
        val newClimbStat = ClimbStat(
            climbStat.climbUUID,
            climbStat.angle,
            benchmarkDifficulty ?: localDifficultyAverage,
            benchmarkDifficulty,
            ascensionistCount = climbStat.ascensionistCount,
            localDifficultyAverage,
            localQualityAverage,
            faUsername = if (climbStat.faAt < ascent.climbedAt) climbStat.faUsername else user.username,
            faAt = if (climbStat.faAt < ascent.climbedAt) climbStat.faAt else ascent.climbedAt,
        )

        AllServices.saveClimbStat(newClimbStat)
      } else {
        // A new ascensionist adds one to the count. For example, an average of 20 over 4 gives a
        // total of 80, and adding 25 makes 105 / 5 = 21.
        val ascensionistCount = climbStat.ascensionistCount + 1
        val difficultyTotal = (climbStat.difficultyAverage * climbStat.ascensionistCount.toDouble()) + ascent.difficulty
        val localDifficultyAverage = difficultyTotal / ascensionistCount.toDouble()
        val qualityTotal = (climbStat.qualityAverage * climbStat.ascensionistCount.toDouble()) + ascent.quality
        val localQualityAverage = qualityTotal / ascensionistCount.toDouble()

        val newClimbStat = ClimbStat(
            climbStat.climbUUID,
            climbStat.angle,
            benchmarkDifficulty ?: localDifficultyAverage,
            benchmarkDifficulty,
            ascensionistCount,
            localDifficultyAverage,
            localQualityAverage,
            faUsername = if (climbStat.faAt < ascent.climbedAt) climbStat.faUsername else user.username,
            faAt = if (climbStat.faAt < ascent.climbedAt) climbStat.faAt else ascent.climbedAt,
        )

        AllServices.saveClimbStat(newClimbStat)
      }
    } else {
      // With no stats yet, this ascent alone sets every average, a count of 1 and this user as
      // first ascensionist.
      val benchmarkDifficulty = if (ascent.isBenchmark) ascent.difficulty.toDouble() else null
      val climbStat = ClimbStat(
          ascent.climbUUID,
          ascent.angle,
          benchmarkDifficulty ?: ascent.difficulty.toDouble(),
          benchmarkDifficulty = benchmarkDifficulty,
          ascensionistCount = 1,
          ascent.difficulty.toDouble(),
          ascent.quality.toDouble(),
          faUsername = user.username,
          faAt = ascent.climbedAt,
      )

      AllServices.saveClimbStat(climbStat)
    }
  }

  // The sync result is ignored.
  AllServices.syncNow {}

  return ascent
}
