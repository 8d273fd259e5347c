/*
 * Checks ascent details locally and returns every issue found; an empty set means the details
 * pass.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.CommentValidationIssue
import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.AscentDetails

internal fun quickValidateAscentDetails(
    ascentDetails: AscentDetails
): Set<ValidationIssue> {
    val comment = ascentDetails.comment

    return mutableSetOf<ValidationIssue>().apply {
        // The limit is 255 UTF-16 chars: a 255-char comment passes, and a 256-char comment yields
        // comment_too_long.
        if (comment.length > 255) add(CommentValidationIssue(
            ConcreteValidationIssue(
                "comment_too_long"
            )
        ))
    }
}
