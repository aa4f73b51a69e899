/*
 * Drives requests through the example's DispatcherHandler with the agent installed in this JVM,
 * then compares the lines the registered tracer prints as spans finish. Standard output is swapped
 * for a buffer around each test, so each test reads only its own spans: a finished request, a
 * failing Mono, a cancelled subscription, and a handle() that throws before returning.
 */
package datadog.trace.instrumentation.springwebflux;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import datadog.trace.agent.tooling.AgentInstaller;
import example.ExampleApp;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.util.GlobalTracer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.reactive.DispatcherHandler;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebExchangeDecorator;
import org.springframework.web.server.WebHandler;

/**
 * Requests through the example's DispatcherHandler, with the agent started as the JVM starts it,
 * read off the span lines that the tracer prints.
 */
class DispatcherHandlerAdviceTest {
  /**
   * The tracer prints tags sorted by key, so component comes first, and error, when set, sits
   * between it and span.type.
   */
  private static final String SPAN = "DispatcherHandler.handle tags={component=spring-webflux, ";

  // A WebHandler field: JUnit reads the fields before @BeforeAll, and that would load
  // DispatcherHandler before the agent is there.
  private static WebHandler dispatcherHandler;

  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private PrintStream standardOut;

  @BeforeAll
  static void startAgentThenApplication() {
    // Installing first means the transformer sees DispatcherHandler when the context below loads
    // it.
    AgentInstaller.premain("", ByteBuddyAgent.install());
    dispatcherHandler =
        new AnnotationConfigApplicationContext(ExampleApp.class).getBean(DispatcherHandler.class);
  }

  @BeforeEach
  void capturePrintedSpans() {
    standardOut = System.out;
    // Autoflush pushes each println straight into the buffer.
    System.setOut(new PrintStream(printed, true));
  }

  @AfterEach
  void restoreStandardOut() {
    System.setOut(standardOut);
  }

  private List<String> spans() {
    // One line per finished span, so the list's length is the number of spans.
    return Arrays.asList(printed.toString().split(System.lineSeparator()));
  }

  private static MockServerWebExchange exchange(final String path) {
    return MockServerWebExchange.from(MockServerHttpRequest.get(path));
  }

  @Test
  void handledRequestGivesOneSpanAndKeepsTheActiveSpanAsParent() {
    // The parent is started but never finished, so it prints nothing; activating it with false
    // keeps closing the scope from finishing it.
    final Span parent = GlobalTracer.get().buildSpan("parent").start();
    final MockServerWebExchange exchange = exchange("/hello");
    try (Scope scope = GlobalTracer.get().scopeManager().activate(parent, false)) {
      // block() waits until the Mono completes, so the success callback has already finished the
      // request span.
      dispatcherHandler.handle(exchange).block();
    }

    assertSame(parent, exchange.getAttribute(AdviceUtils.PARENT_SPAN_ATTRIBUTE));
    assertEquals(singletonList(SPAN + "span.type=web} logs=[]"), spans());
  }

  @Test
  void failedRequestTagsAndLogsTheError() {
    // The /fail route returns Mono.error, which block() rethrows; its message boom shows up in the
    // logged error object.
    assertThrows(
        IllegalStateException.class, () -> dispatcherHandler.handle(exchange("/fail")).block());

    assertEquals(
        singletonList(
            SPAN
                + "error=true, span.type=web} "
                + "logs=[{error.object=java.lang.IllegalStateException: boom}]"),
        spans());
  }

  @Test
  void cancelledRequestFinishesTheSpanWithoutError() {
    // /never never emits, so disposing the subscription cancels it, and only the cancel callback
    // finishes the span, with no error tag.
    dispatcherHandler.handle(exchange("/never")).subscribe().dispose();

    assertEquals(singletonList(SPAN + "span.type=web} logs=[]"), spans());
  }

  @Test
  void handleThatThrowsFinishesTheSpanWithTheError() {
    // getRequest throwing makes handle() itself throw rather than return a Mono, which takes the
    // exit advice's throwable branch.
    final ServerWebExchange exchange =
        new ServerWebExchangeDecorator(exchange("/hello")) {
          @Override
          public ServerHttpRequest getRequest() {
            throw new IllegalStateException("no request");
          }
        };

    // No block() here: the exception comes straight out of handle().
    assertThrows(IllegalStateException.class, () -> dispatcherHandler.handle(exchange));
    assertEquals(
        singletonList(
            SPAN
                + "error=true, span.type=web} "
                + "logs=[{error.object=java.lang.IllegalStateException: no request}]"),
        spans());
  }
}
