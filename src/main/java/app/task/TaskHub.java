package app.task;

import kotlin.jvm.functions.Function1;

public final class TaskHub {
    /**
     * Volatile, so a value set on one thread is seen by others; it is null until set.
     */
    public static volatile Function1<String, Boolean> terminalChecker = null;
    public static final TaskHub INSTANCE = new TaskHub();

    /**
     * Whether the conversation is on screen, as the checker tells; false without a checker or when
     * it fails.
     */
    public static boolean isConversationVisible(String conversationId) {
        Function1<String, Boolean> checker = terminalChecker;
        if (checker == null) return false;
        try {
            return Boolean.TRUE.equals(checker.invoke(conversationId));
        } catch (Throwable e) {
            return false;
        }
    }
}
