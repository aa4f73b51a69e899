package datadog.trace.instrumentation.springwebflux;

import java.util.function.BiConsumer;
import org.springframework.web.server.ServerWebExchange;
/** Finishes the request's span when the Mono that handle() returned completes or fails. */
public class DispatcherHandlerOnSuccessOrError implements BiConsumer<Object, Throwable> {

  /**
   * Holds the exchange, not the span, so this and DispatcherHandlerOnCancel reach one attribute,
   * and only the first to run finds a span.
   */
  private final ServerWebExchange exchange;

  public DispatcherHandlerOnSuccessOrError(final ServerWebExchange exchange) {
    this.exchange = exchange;
  }

  @Override
  public void accept(final Object object, final Throwable throwable) {
    // The value, if any, tells nothing of the request; the throwable is null unless the Mono
    // failed. Either way the request has ended, so its span is finished here, unless the
    // cancel came first.
    AdviceUtils.finishSpanIfPresent(exchange, throwable);
  }
}
