/*
 * Wraps one RequestOp kind. equals compares kinds by reference, and hashCode delegates to the
 * kind, so two posts are equal only when they hold the same kind object.
 */
package app.task;

public final class Post {
    public final RequestOp kind;

    public Post(RequestOp post) {
        this.kind = post;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Post(kind=");
        sb.append(kind);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        return kind.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Post)) return false;
        Post that = (Post) other;
        return kind == that.kind;
    }
}
