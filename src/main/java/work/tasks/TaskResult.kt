package work.tasks

/**
 * Result of a task execution
 */
data class TaskResult(
    val success: Boolean,
    val duration: Long,
    val error: String?
)
