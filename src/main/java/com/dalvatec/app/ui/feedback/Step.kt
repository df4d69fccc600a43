/*
 * Defines the stages a feedback flow can be in; only Comment and Failed carry the chosen category,
 * and Failed also carries a message.
 */
package com.dalvatec.app.ui.feedback

import com.dalvatec.app.data.feedback.FeedbackCategory

internal sealed interface Step {
    data object Choose : Step
    data class Comment(val category: FeedbackCategory) : Step
    data object Sending : Step
    data object Done : Step
    data class Failed(val category: FeedbackCategory, val message: String) : Step
}
