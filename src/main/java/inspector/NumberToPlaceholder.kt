package inspector

// Maps any numeric value to a placeholder
private val NumberToPlaceholder = { n: Long -> "?" }
