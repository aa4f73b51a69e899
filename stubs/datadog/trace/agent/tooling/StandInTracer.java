package datadog.trace.agent.tooling;

import datadog.trace.context.TraceScope;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;
import io.opentracing.util.ThreadLocalScopeManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the tracer and the trace collector that it reports to, neither of which this
 * project ships. OpenTracing's MockTracer records the spans; its scopes also implement TraceScope;
 * each finished span is reported on one line of standard output: its operation name, its tags and
 * the fields it logged.
 */
public final class StandInTracer extends MockTracer {

  public StandInTracer() {
    super(new TraceScopeManager());
  }

  @Override
  protected void onSpanFinished(final MockSpan span) {
    final List<Map<String, ?>> logs = new ArrayList<>();
    for (final MockSpan.LogEntry entry : span.logEntries()) {
      logs.add(entry.fields());
    }
    System.out.println(
        span.operationName() + " tags=" + new TreeMap<>(span.tags()) + " logs=" + logs);
  }

  /** OpenTracing's thread-local scopes, handed out as scopes that also implement TraceScope. */
  private static final class TraceScopeManager extends ThreadLocalScopeManager {

    @Override
    public Scope activate(final Span span, final boolean finishSpanOnClose) {
      final Scope scope = super.activate(span, finishSpanOnClose);
      return new StandInScope(scope);
    }
  }

  private static final class StandInScope implements Scope, TraceScope {
    private final Scope scope;

    StandInScope(final Scope scope) {
      this.scope = scope;
    }

    @Override
    public void close() {
      scope.close();
    }

    @Override
    public Span span() {
      return scope.span();
    }

    /** Spans are reported one by one as they finish, so no trace is held open for async work. */
    @Override
    public void setAsyncPropagation(final boolean value) {}
  }
}
