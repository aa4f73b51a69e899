package datadog.trace.instrumentation.springwebflux;

import org.springframework.web.server.ServerWebExchange;

/** Finishes the request's span when the subscriber to the Mono that handle() returned cancels. */
public class DispatcherHandlerOnCancel implements Runnable {
  /**
   * The exchange, not the span, is held, so the span is taken out only when the cancel happens.
   */
  private final ServerWebExchange exchange;

  public DispatcherHandlerOnCancel(final ServerWebExchange exchange) {
    this.exchange = exchange;
  }

  @Override
  public void run() {
    // A cancel is no error: the client went away before the answer.
    AdviceUtils.finishSpanIfPresent(exchange, null);
  }
}
