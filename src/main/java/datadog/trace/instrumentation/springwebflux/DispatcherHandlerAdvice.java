package datadog.trace.instrumentation.springwebflux;

import datadog.trace.context.TraceScope;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.tag.Tags;
import io.opentracing.util.GlobalTracer;
import net.bytebuddy.asm.Advice;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * Advice on DispatcherHandler.handle(ServerWebExchange): a span for each request, kept in the
 * exchange's attributes until the Mono that handle() returns completes, fails or is cancelled.
 * Each use of another class stands on the line that DispatcherHandlerInstrumentation's reference
 * list gives for it.
 */
public class DispatcherHandlerAdvice {

  /**
   * With suppress, an exception thrown in this advice is dropped and handle() runs as if
   * unadvised.
   */
  @Advice.OnMethodEnter(suppress = Throwable.class)
  public static Scope methodEnter(@Advice.Argument(0) final ServerWebExchange exchange) {
    // The span active when the request comes in, if any, becomes the parent of the request's
    // span, and stays with the exchange for the code that handles the request. The attributes
    // take no null value.
    final Span parentSpan = GlobalTracer.get().activeSpan();
    if (parentSpan != null) {
      exchange.getAttributes().put(AdviceUtils.PARENT_SPAN_ATTRIBUTE, parentSpan);
    }
    // The span outlives handle(), so closing the scope must not finish it; the helpers do that.
    final Scope scope = GlobalTracer.get()
        .buildSpan("DispatcherHandler.handle")
        .withTag(Tags.COMPONENT.getKey(), "spring-webflux")
        .withTag("span.type", "web")
        .startActive(false);
    ((TraceScope) scope).setAsyncPropagation(true);
    // The span goes in under SPAN_ATTRIBUTE, where the helpers take it out to finish it.
    exchange.getAttributes().put(AdviceUtils.SPAN_ATTRIBUTE, scope.span());
    return scope;
  }

  /**
   * onThrowable makes this run also when handle() throws; then the span is finished at once with
   * that throwable.
   */
  @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
  public static void methodExit(
      @Advice.Argument(0) final ServerWebExchange exchange,
      @Advice.Enter final Scope scope,
      @Advice.Thrown final Throwable throwable,
      @Advice.Return(readOnly = false) Mono<Void> mono) {
    if (throwable == null) {
      final DispatcherHandlerOnSuccessOrError onSuccessOrError =
          new DispatcherHandlerOnSuccessOrError(exchange);
      // readOnly = false lets this assignment replace handle()'s result, so the caller subscribes
      // to the wrapped Mono; whichever callback runs first finishes the span.
      mono = mono.doOnSuccessOrError(onSuccessOrError)
          .doOnCancel(new DispatcherHandlerOnCancel(exchange));
    } else {
      AdviceUtils.finishSpanIfPresent(exchange, throwable);
    }
    // Only the scope ends here: the span goes on with the Mono.
    scope.close();
  }
}
