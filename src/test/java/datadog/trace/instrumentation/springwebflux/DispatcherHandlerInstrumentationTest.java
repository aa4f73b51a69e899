/*
 * Tests the instrumentation's reference list from two sides: matched against the test class path
 * and against the bootstrap loader alone, and then through the agent builder. There, a listener
 * shows that DispatcherHandler, loaded from a loader lacking OpenTracing and the agent's classes,
 * is ignored rather than transformed.
 */
package datadog.trace.instrumentation.springwebflux;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import datadog.trace.agent.tooling.muzzle.ReferenceMatcher;

import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.agent.builder.ResettableClassFileTransformer;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.utility.JavaModule;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.Aware;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/** The muzzle check of the instrumentation's own reference list, and where the agent heeds it. */
class DispatcherHandlerInstrumentationTest {

  @Test
  void referenceListMatchesTheApplicationItIsWrittenFor() {
    final DispatcherHandlerInstrumentation instrumentation = new DispatcherHandlerInstrumentation();
    // Same package, so the protected getter is reachable here.
    final ReferenceMatcher matcher = instrumentation.getInstrumentationMuzzle();

    // The getter hands back one shared matcher, not a new one per call.
    assertSame(matcher, instrumentation.getInstrumentationMuzzle());
    // The test loader holds Spring, reactor, OpenTracing and the agent, so nothing is reported.
    assertEquals(emptyList(), matcher.getMismatches(getClass().getClassLoader()));
  }

  @Test
  void jdkOnlyLoaderLacksSpringReactorAndOpenTracing() {
    // With null, only the JDK is searched, so each class outside it is reported missing and its
    // members are never checked. split(" ")[2] takes X out of "Missing class X at [...]"; a flag
    // or member line would give another third word, so the list also shows every mismatch is a
    // missing class, in reference-list order.
    final List<String> mismatches =
        new DispatcherHandlerInstrumentation().getInstrumentationMuzzle().getMismatches(null);

    // The JDK's classes all match, and the helper classes are not looked for.
    assertEquals(
        Arrays.asList(
            "io.opentracing.Tracer$SpanBuilder",
            "io.opentracing.tag.Tags",
            "org.springframework.web.server.ServerWebExchange",
            "io.opentracing.tag.BooleanTag",
            "io.opentracing.Tracer",
            "io.opentracing.util.GlobalTracer",
            "reactor.core.publisher.Mono",
            "io.opentracing.tag.StringTag",
            "org.springframework.web.reactive.function.server.ServerRequest",
            "datadog.trace.context.TraceScope",
            "io.opentracing.Span",
            "io.opentracing.Scope"),
        mismatches.stream().map(m -> m.split(" ")[2]).collect(Collectors.toList()));
    // Index 6 is Mono in the list above; its full line carries every source recorded for that
    // reference.
    assertEquals(
        "Missing class reactor.core.publisher.Mono at ["
            + "datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice:49, "
            + "datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice:50]",
        mismatches.get(6));
  }

  @Test
  void dispatcherHandlerIsLeftAloneWhereTheCheckFails() throws Exception {
    final List<String> events = new ArrayList<>();
    final Instrumentation instrumentation = ByteBuddyAgent.install();
    // The listener is set on the builder before instrument() adds the type matcher and the advice.
    final ResettableClassFileTransformer transformer =
        new DispatcherHandlerInstrumentation()
            .instrument(new AgentBuilder.Default().with(new DispatcherHandlerEvents(events)))
            .installOn(instrumentation);
    // Spring and reactor, but neither OpenTracing nor the agent's classes.
    final URL[] jars =
        Stream.of(
                ServerRequest.class,
                ServerWebExchange.class,
                ApplicationContextAware.class,
                Aware.class,
                Mono.class)
            .map(type -> type.getProtectionDomain().getCodeSource().getLocation())
            .toArray(URL[]::new);
    // A null parent leaves only the bootstrap loader above these jars, so the test class path,
    // with OpenTracing and the agent, is out of reach.
    try (URLClassLoader application = new URLClassLoader(jars, null)) {
      // false skips static initialization, but the class is still defined, so the transformer runs
      // type matching and the reference check against this loader.
      Class.forName("org.springframework.web.reactive.DispatcherHandler", false, application);
    } finally {
      // Resetting removes the transformer, so it sees no later class loads in this JVM; DISABLED
      // leaves classes already loaded as they are.
      transformer.reset(instrumentation, AgentBuilder.RedefinitionStrategy.DISABLED);
    }

    // The type matcher picks DispatcherHandler but the reference check finds mismatches, so the
    // builder reports it ignored once and never transformed.
    assertEquals(singletonList("ignored"), events);
  }

  /** Notes what the agent builder did with DispatcherHandler. */
  private static final class DispatcherHandlerEvents extends AgentBuilder.Listener.Adapter {
    private final List<String> events;

    DispatcherHandlerEvents(final List<String> events) {
      this.events = events;
    }

    @Override
    public void onTransformation(
        final TypeDescription type,
        final ClassLoader loader,
        final JavaModule module,
        final boolean loaded,
        final DynamicType dynamicType) {
      note(type, "transformed");
    }

    @Override
    public void onIgnored(
        final TypeDescription type,
        final ClassLoader loader,
        final JavaModule module,
        final boolean loaded) {
      note(type, "ignored");
    }

    /**
     * The listener hears about other types as well, so only DispatcherHandler is noted.
     */
    private void note(final TypeDescription type, final String event) {
      if (type.getName().equals("org.springframework.web.reactive.DispatcherHandler")) {
        events.add(event);
      }
    }
  }
}
