/*
 * Holds a named position with line and column and renders it as text. As a Locatable it describes
 * itself through toString and serves as its own location.
 */
package app.expr;

public class SourceLocation implements Locatable {

    private final String name;
    private final int line;
    private final int column;

    public SourceLocation(String name, int line, int column) {
        this.name = name;
        this.line = line;
        this.column = column;
    }

    public int getColumn() {
        return column;
    }

    public String getName() {
        return name;
    }

    @Override
    public String describe() {
        return toString();
    }

    @Override
    public SourceLocation asLocation() {
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name == null ? "" : name);
        // The line appears only when it is positive, and the column only when both are; e.g.
        // ("main", 3, 0) gives main@3, and a null name becomes empty.
        if (line > 0) {
            sb.append("@").append(line);
            if (column > 0) {
                sb.append(":").append(column);
            }
        }
        return sb.toString();
    }
}
