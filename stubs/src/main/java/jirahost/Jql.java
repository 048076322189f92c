// Stand-in: the plain subset of JQL that the host understands (field op value clauses joined by AND, ORDER BY).
package jirahost;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clauses {@code field = value}, {@code !=}, {@code in (a, b)} and {@code ~} (contains) joined by AND, then an
 * optional {@code ORDER BY field [ASC|DESC], ...}. An empty query matches every issue.
 */
public class Jql {
    /**
     * Only these system fields are accepted, and parsing rejects any other field, including custom
     * fields. Jira's JQL accepts many more.
     */
    private static final List<String> FIELDS = Arrays.asList("key", "issuekey", "issue", "project", "summary",
            "description", "status", "priority", "type", "issuetype", "assignee", "reporter", "resolution",
            "created", "updated");
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(\\w+)\\s*(!=|=|~|(?i:in))\\s*(\\(([^)]*)\\)|\"([^\"]*)\"|'([^']*)'|([^\\s\"']+))\\s*");
    private static final Pattern ORDER_BY = Pattern.compile("(?i)\\s+order\\s+by\\s+|^\\s*order\\s+by\\s+");

    private final List<Clause> clauses = new ArrayList<>();
    private final List<String> orderBy = new ArrayList<>();

    public static Jql parse(String jql) throws JqlParseException {
        Jql parsed = new Jql();
        String text = jql == null ? "" : jql;
        String where = text;
        Matcher order = ORDER_BY.matcher(text);
        if (order.find()) {
            where = text.substring(0, order.start());
            for (String sort : text.substring(order.end()).split(",")) {
                String[] parts = sort.trim().split("\\s+");
                String direction = parts.length > 1 ? parts[1].toUpperCase(Locale.ENGLISH) : "ASC";
                if (!field(parts[0]) || parts.length > 2 || !(direction.equals("ASC") || direction.equals("DESC"))) {
                    throw new JqlParseException("Cannot sort by <" + sort.trim() + ">");
                }
                parsed.orderBy.add(parts[0].toLowerCase(Locale.ENGLISH) + " " + direction);
            }
        }
        if (!where.trim().isEmpty()) {
            // Clauses are split on AND alone. Jira's JQL also has OR, NOT and parentheses, but a
            // query using them fails to parse here or is read wrongly.
            for (String part : where.split("(?i)\\s+and\\s+")) {
                Matcher matcher = CLAUSE.matcher(part);
                if (!matcher.matches() || !field(matcher.group(1))) {
                    throw new JqlParseException("Error in the JQL query near <" + part.trim() + ">");
                }
                String op = matcher.group(2).toLowerCase(Locale.ENGLISH);
                List<String> values = new ArrayList<>();
                if (matcher.group(4) != null) {
                    if (!op.equals("in")) {
                        throw new JqlParseException("A list needs IN near <" + part.trim() + ">");
                    }
                    for (String value : matcher.group(4).split(",")) {
                        values.add(value.trim().replaceAll("^[\"']|[\"']$", ""));
                    }
                } else {
                    values.add(matcher.group(5) != null ? matcher.group(5) : matcher.group(6) != null ? matcher.group(6) : matcher.group(7));
                }
                parsed.clauses.add(new Clause(matcher.group(1).toLowerCase(Locale.ENGLISH), op, values));
            }
        }
        return parsed;
    }

    private static boolean field(String name) {
        return FIELDS.contains(name.toLowerCase(Locale.ENGLISH));
    }

    /** The sorts of the ORDER BY clause, as "field ASC|DESC". */
    public List<String> getOrderBy() {
        return orderBy;
    }

    public boolean matches(Issue issue) {
        for (Clause clause : clauses) {
            if (!clause.matches(issue)) {
                return false;
            }
        }
        return true;
    }

    /** Orders by the ORDER BY clause, or by key (newest first within a project) when there is none. */
    public Comparator<Issue> comparator() {
        Comparator<Issue> result = null;
        for (String sort : orderBy) {
            String[] parts = sort.split(" ");
            Comparator<Issue> next = Comparator.comparing((Issue issue) -> sortValue(issue, parts[0]),
                    Comparator.nullsLast(Comparator.naturalOrder()));
            if (parts[1].equals("DESC")) {
                next = next.reversed();
            }
            result = result == null ? next : result.thenComparing(next);
        }
        Comparator<Issue> byKey = Comparator.comparing((Issue issue) -> issue.getKey().replaceAll("-\\d+$", ""))
                .thenComparing(issue -> -Long.parseLong(issue.getKey().replaceAll(".*-", "")));
        return result == null ? byKey : result.thenComparing(byKey);
    }

    @SuppressWarnings({"rawtypes"})
    private static Comparable sortValue(Issue issue, String field) {
        Object value = value(issue, field);
        if (field.equals("key") || field.equals("issuekey") || field.equals("issue")) {
            String key = issue.getKey();
            return String.format("%s-%012d", key.replaceAll("-\\d+$", ""), Long.parseLong(key.replaceAll(".*-", "")));
        }
        return value instanceof Date ? (Comparable) value : value == null ? null : value.toString().toLowerCase(Locale.ENGLISH);
    }

    /** The value of a field of an issue, as the JQL subset and the statistics read it. */
    public static Object value(Issue issue, String field) {
        switch (field.toLowerCase(Locale.ENGLISH)) {
            case "key":
            case "issuekey":
            case "issue":
                return issue.getKey();
            case "project":
                return issue.getProjectObject();
            case "summary":
                return issue.getSummary();
            case "description":
                return issue.getDescription();
            case "status":
                return issue.getStatus();
            case "priority":
                return issue.getPriority();
            case "type":
            case "issuetype":
                return issue.getIssueType();
            case "assignee":
                return issue.getAssignee();
            case "reporter":
                return issue.getReporter();
            case "resolution":
                return issue.getResolution();
            case "created":
                return issue.getCreated();
            case "updated":
                return issue.getUpdated();
            default:
                return null;
        }
    }

    private static class Clause {
        private final String field;
        private final String op;
        private final List<String> values;

        Clause(String field, String op, List<String> values) {
            this.field = field;
            this.op = op;
            this.values = values;
        }

        boolean matches(Issue issue) {
            Object value = value(issue, field);
            List<String> texts = new ArrayList<>();
            if (value instanceof ApplicationUser) {
                texts.add(((ApplicationUser) value).getName());
            } else if (value instanceof com.atlassian.jira.project.Project) {
                com.atlassian.jira.project.Project project = (com.atlassian.jira.project.Project) value;
                texts.addAll(Arrays.asList(project.getKey(), project.getName(), String.valueOf(project.getId())));
            } else if (value != null) {
                texts.add(value.toString());
            }
            if (field.startsWith("issue") || field.equals("key")) {
                texts.add(String.valueOf(issue.getId()));
            }
            if (op.equals("~")) {
                String needle = values.get(0).toLowerCase(Locale.ENGLISH);
                // Unlike Jira's word-based text search, ~ here is a case-insensitive substring
                // test on the first text alone. For a project that text is its key.
                return !texts.isEmpty() && texts.get(0).toLowerCase(Locale.ENGLISH).contains(needle);
            }
            boolean any = false;
            for (String wanted : values) {
                for (String text : texts) {
                    any |= wanted.equalsIgnoreCase(text) || (wanted.equalsIgnoreCase("EMPTY") && text.isEmpty());
                }
                any |= texts.isEmpty() && wanted.equalsIgnoreCase("EMPTY");
            }
            return op.equals("=") || op.equals("in") ? any : !any;
        }
    }
}
