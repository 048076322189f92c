// Counts the issues by status for the template: sets "statusCounts" (status name to count, in order of first appearance).
statusCounts = issues.countBy { it.status }
