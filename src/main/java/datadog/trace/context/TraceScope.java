package datadog.trace.context;

/**
 * What the advice asks of the tracer's scopes beyond OpenTracing's Scope: that the trace stays
 * open while the work it started goes on asynchronously on other threads.
 */
public interface TraceScope {

  /**
   * The advice calls this with true on each request's scope, right after starting it.
   */
  void setAsyncPropagation(boolean value);
}
