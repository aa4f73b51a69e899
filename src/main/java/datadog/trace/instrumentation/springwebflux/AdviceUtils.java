package datadog.trace.instrumentation.springwebflux;

import io.opentracing.Span;
import io.opentracing.log.Fields;
import io.opentracing.tag.Tags;
import java.util.Collections;
import org.springframework.web.server.ServerWebExchange;

/** Keeps a request's span in the attributes of its exchange, and finishes it once. */
public final class AdviceUtils {
  private AdviceUtils() {}

  /** The attribute that holds the request's span until the request ends. */
  public static final String SPAN_ATTRIBUTE = "datadog.trace.instrumentation.springwebflux.Span";

  /** The attribute that holds the span that was active when the request came in. */
  public static final String PARENT_SPAN_ATTRIBUTE =
      "datadog.trace.instrumentation.springwebflux.ParentSpan";

  // The methods below stand on the lines that DispatcherHandlerInstrumentation's reference list
  // gives for the classes, methods and fields that they use, hence the blank lines.


















  /**
   * Finishes the request's span, with the throwable as its error where there is one. The span
   * leaves the attributes first, so that whichever of the Mono's ends comes first finishes it,
   * and only once.
   */
  public static void finishSpanIfPresent(
      final ServerWebExchange exchange, final Throwable throwable) {
    // remove() gives null once the span is gone, so a second call for the same exchange does
    // nothing.
    finishSpanIfPresent((Span) exchange.getAttributes().remove(SPAN_ATTRIBUTE), throwable);
  }






  /** Finishes the span, if there is one; an error is tagged and logged before. */
  private static void finishSpanIfPresent(final Span span, final Throwable throwable) {
    if (span != null) {
      if (throwable != null) {
        // Error tag and log come before finish(), so the printed span line carries them, as the
        // tests expect.
        Tags.ERROR.set(span, true);
        // A span line shows it as e.g. {error.object=java.lang.IllegalStateException: boom}.
        span.log(Collections.singletonMap(Fields.ERROR_OBJECT, throwable));
      }
      span.finish();
    }
  }
}
