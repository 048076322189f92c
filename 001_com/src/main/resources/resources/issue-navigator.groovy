// Run by <mt:execute> in issue-navigator.xlsx before the issue rows: the age of each issue in days
// (by key) and the issue count per status, both put into the template's beans.
def now = System.currentTimeMillis()
ages = [:]
issues.each { issue -> ages[issue.key] = (long) ((now - issue.created.time) / 86400000L) }
statusSummary = issues.countBy { it.status.toString() }.collect { status, count -> "${status}: ${count}" }.join(', ')
