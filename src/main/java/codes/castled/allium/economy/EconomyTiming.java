/*
 * Measures how long economy work takes on a thread. begin opens a Scope that becomes the thread's
 * current one and remembers the scope it replaced. wrap proxies a connection, and each statement
 * created from it adds its execute time to whichever scope is current at the time. Closing the
 * scope restores the previous one and passes a Sample of the totals to the observer.
 */
package codes.castled.allium.economy;

public final class EconomyTiming {
    private EconomyTiming() {
    }

    /**
     * Scopes nest per thread: close restores the scope seen at construction, so scopes must close
     * in reverse order of opening.
     */
    static final class Scope implements AutoCloseable {
        final String kind;
        final java.util.function.Consumer<Sample> observer;
        final Scope previous;
        final long epoch = System.currentTimeMillis();
        final long start = System.nanoTime();
        long connection;
        long statement;
        long commit;
        long coordinator;
        /**
         * While true, statement executions are not added to statement.
         */
        boolean committing;

        Scope(String kind, java.util.function.Consumer<Sample> observer) {
            this.kind = kind;
            this.observer = observer;
            previous = CURRENT.get();
            CURRENT.set(this);
        }

        @Override
        public void close() {
            long total = System.nanoTime() - start;
            CURRENT.set(previous);
            // RuntimeExceptions from the observer are discarded so reporting cannot fail the
            // measured work. Errors still propagate.
            try {
                observer.accept(new Sample(kind, Thread.currentThread().getId(), epoch, start,
                        total, connection, statement, commit, coordinator,
                        Math.max(0, total - connection - statement - commit - coordinator)));
            } catch (RuntimeException ignored) {
            }
        }
    }

    static Scope begin(String kind, java.util.function.Consumer<Sample> observer) {
        // A null observer yields null, which try-with-resources accepts without calling close.
        return observer == null ? null : new Scope(kind, observer);
    }

    static java.sql.Connection wrap(java.sql.Connection connection) {
        // Wrapping is decided once, at this call, so a connection obtained outside any scope is
        // never measured.
        if (CURRENT.get() == null) {
            return connection;
        }
        return (java.sql.Connection) java.lang.reflect.Proxy.newProxyInstance(
                java.sql.Connection.class.getClassLoader(), new Class<?>[]{java.sql.Connection.class},
                (proxy, method, args) -> {
                    Object result = invoke(connection, method, args);
                    // The most specific type is checked first, because a CallableStatement is also
                    // a PreparedStatement and a Statement. The proxy implements only the interface
                    // it is given.
                    if (result instanceof java.sql.CallableStatement callable) {
                        return statement(callable, java.sql.CallableStatement.class);
                    }
                    if (result instanceof java.sql.PreparedStatement prepared) {
                        return statement(prepared, java.sql.PreparedStatement.class);
                    }
                    if (result instanceof java.sql.Statement plain) {
                        return statement(plain, java.sql.Statement.class);
                    }
                    return result;
                });
    }

    private static Object statement(java.sql.Statement statement,
                                    Class<?> type) {
        return java.lang.reflect.Proxy.newProxyInstance(java.sql.Statement.class.getClassLoader(),
                new Class<?>[]{type},
                (proxy, method, args) -> {
                    Scope scope = CURRENT.get();
                    // Only methods whose names start with "execute" are timed. The finally adds
                    // the elapsed time even when the call throws.
                    boolean measured = scope != null && !scope.committing
                            && method.getName().startsWith("execute");
                    long start = measured ? System.nanoTime() : 0;
                    try {
                        return invoke(statement, method, args);
                    } finally {
                        if (measured) {
                            scope.statement += System.nanoTime() - start;
                        }
                    }
                });
    }

    private static Object invoke(Object target, java.lang.reflect.Method method,
                                 Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException error) {
            // Rethrows the target's own exception rather than the reflection wrapper, so callers
            // see the driver's SQLException.
            throw error.getCause();
        }
    }

    public record Sample(String kind, long threadId, long startEpochMillis, long startNano,
                         long totalNanos, long connectionNanos, long statementNanos,
                         long commitNanos, long coordinatorNanos, long otherNanos) {
    }

    static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
}
