package lib.core.data.tvg.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a content-provider selection: conditions joined with " AND ", their "?" arguments in
 * order, and a sort order. Each condition is wrapped in parentheses, which also keeps column
 * aliases preceded by '(' as IptvProvider.replaceAliases needs.
 */
public class QueryBuilder {

    private final StringBuilder selection = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private String order;

    public QueryBuilder addCondition(String sql, String... conditionArgs) {
        addRawCondition(sql);
        for (String arg : conditionArgs)
            args.add(arg);
        return this;
    }

    public QueryBuilder addRawCondition(String sql) {
        if (selection.length() > 0)
            selection.append(" AND ");
        selection.append('(').append(sql).append(')');
        return this;
    }

    public QueryBuilder setOrder(String order) {
        this.order = order;
        return this;
    }

    /**
     * Null when no condition was added.
     */
    public String getSelection() {
        return selection.length() > 0 ? selection.toString() : null;
    }

    /**
     * Null when no argument was added.
     */
    public String[] getSelectionArgs() {
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    public String getSortOrder() {
        return order;
    }
}
