/*
 * Immutable description of one stored procedure or function call. The constructor validates the
 * routine name, parses it into schema, package and routine parts through RoutineName.parse, and
 * copies the arguments and OUT parameters. The proc/func factories fix the routine type.
 * withTimeout builds a new instance through the same constructor, so the same checks and copies
 * apply. A null timeout lets DbExecutionGateway substitute its default before delegating.
 */
package xyz.fenletia.dbexec;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import xyz.fenletia.dbexec.helper.RoutineName;

/**
 * İsteğe bağlı olarak timeout ile çağrı isteği.
 * Timeout null ise gateway default’u uygulanır.
 */
public final class CustomExecutionRequest {

    /**
     * Stored exactly as given, while the parser works on a trimmed copy, so a name like " S.P.R "
     * keeps its spaces here.
     */
    private final String routineName; // FQN
    private final RoutineName parsedRoutine;
    private final RoutineType routineType; // PROCEDURE | FUNCTION

    private final Map<String, InArg> args;  // name -> value (named binding)
    private final List<OutParam> outParams; // yalnızca OUT parametreler
    private final Duration timeout; // null => gateway default

    public enum RoutineType {PROCEDURE, FUNCTION}

    /**
     * A null sqlType means no explicit SQL type hint; the int overload below boxes the given type
     * code.
     */
    public record InArg(Object value, Integer sqlType) {
        public static InArg of(Object value) {
            return new InArg(value, null);
        }

        public static InArg of(Object value, int sqlType) {
            return new InArg(value, sqlType);
        }
    }

    /**
     * Rejects null names and null InArg entries when added through put, though the wrapped value
     * itself may be null, as in put("x", null).
     */
    public static final class InArgs extends LinkedHashMap<String, InArg> {
        private static final long serialVersionUID = 1L;

        public InArg put(String name, Object value) {
            return super.put(Objects.requireNonNull(name, "name"), InArg.of(value));
        }

        public InArg put(String name, Object value, int sqlType) {
            return super.put(Objects.requireNonNull(name, "name"), InArg.of(value, sqlType));
        }

        @Override
        public InArg put(String key, InArg value) {
            return super.put(
                    Objects.requireNonNull(key, "key"),
                    Objects.requireNonNull(value, "value")
            );
        }
    }

    public record OutParam(String name, int sqlType) {
        /**
         * Only the name is checked; sqlType accepts any int.
         */
        public OutParam {
            Objects.requireNonNull(name, "name");
        }
    }

    public CustomExecutionRequest(
            String routineName,
            RoutineType routineType,
            Map<String, InArg> args,
            List<OutParam> outParams,
            Duration timeout
    ) {
        if (routineName == null || routineName.isBlank()) {
            throw new IllegalArgumentException("routineName must not be null/blank");
        }
        this.routineName = routineName;
        // Parsing here makes a malformed name such as "A.B" fail at construction with
        // IllegalArgumentException instead of at execution.
        this.parsedRoutine = RoutineName.parse(routineName);
        this.routineType = Objects.requireNonNull(routineType, "routineType");
        // Null and empty both become the shared empty map. Otherwise the LinkedHashMap copy keeps
        // the caller's binding order and ignores later changes to the caller's map.
        this.args = (args == null || args.isEmpty())
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(args));
        // List.copyOf throws NullPointerException if any element is null.
        this.outParams = (outParams == null || outParams.isEmpty()) ? Collections.emptyList() : List.copyOf(outParams);
        this.timeout = timeout; // null => default timeout
    }

    // === Helper factories (tip ayrımı netleşsin) ===

    public static CustomExecutionRequest proc(String routineName, Map<String, InArg> args, List<OutParam> outParams) {
        return new CustomExecutionRequest(routineName, RoutineType.PROCEDURE, args, outParams, null);
    }

    public static CustomExecutionRequest func(String routineName, Map<String, InArg> args, List<OutParam> outParams) {
        return new CustomExecutionRequest(routineName, RoutineType.FUNCTION, args, outParams, null);
    }

    public static CustomExecutionRequest proc(String routineName, Map<String, InArg> args, List<OutParam> outParams, Duration timeout) {
        return new CustomExecutionRequest(routineName, RoutineType.PROCEDURE, args, outParams, timeout);
    }

    public static CustomExecutionRequest func(String routineName, Map<String, InArg> args, List<OutParam> outParams, Duration timeout) {
        return new CustomExecutionRequest(routineName, RoutineType.FUNCTION, args, outParams, timeout);
    }

    // Zincirleme timeout değişimi (burada da yalnızca ctor’u kullanıyoruz)
    public CustomExecutionRequest withTimeout(Duration newTimeout) {
        // Objects.equals treats two nulls as equal and compares Durations by value, so an
        // unchanged timeout returns this same instance.
        if (Objects.equals(this.timeout, newTimeout)) return this;
        return new CustomExecutionRequest(routineName, routineType, args, outParams, newTimeout);
    }

    // === Convenience ===
    public boolean isFunction() {
        return routineType == RoutineType.FUNCTION;
    }

    // === Getters ===
    public String getRoutineName() {
        return routineName;
    }

    public RoutineName parsedRoutine() {
        return parsedRoutine;
    }

    public Map<String, InArg> getArgs() {
        return args;
    }

    public List<OutParam> getOutParams() {
        return outParams;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public RoutineType getRoutineType() {
        return routineType;
    }
}
