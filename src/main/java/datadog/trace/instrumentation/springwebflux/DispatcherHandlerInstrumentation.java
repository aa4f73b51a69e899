/*
 * Tells the agent to instrument the handle method of Spring WebFlux's DispatcherHandler that takes
 * a single ServerWebExchange, and to apply DispatcherHandlerAdvice there. typeMatcher picks the
 * class by name and transformers pairs the method matcher with the advice class name.
 * getInstrumentationMuzzle builds, once and lazily, a ReferenceMatcher from helperClassNames() and
 * a fixed list of references. That list records each type, field and method that
 * DispatcherHandlerAdvice, AdviceUtils, DispatcherHandlerOnSuccessOrError and
 * DispatcherHandlerOnCancel use, with the flags and signatures they expect. Any change to what
 * those classes call needs a matching change in the list.
 */
package datadog.trace.instrumentation.springwebflux;

import static datadog.trace.agent.tooling.muzzle.Reference.Flag.INTERFACE;
import static datadog.trace.agent.tooling.muzzle.Reference.Flag.NON_INTERFACE;
import static datadog.trace.agent.tooling.muzzle.Reference.Flag.NON_STATIC;
import static datadog.trace.agent.tooling.muzzle.Reference.Flag.PACKAGE_OR_HIGHER;
import static datadog.trace.agent.tooling.muzzle.Reference.Flag.PRIVATE_OR_HIGHER;
import static datadog.trace.agent.tooling.muzzle.Reference.Flag.PROTECTED_OR_HIGHER;
import static datadog.trace.agent.tooling.muzzle.Reference.Flag.PUBLIC;
import static datadog.trace.agent.tooling.muzzle.Reference.Flag.STATIC;
import static net.bytebuddy.jar.asm.Type.getType;
import static net.bytebuddy.matcher.ElementMatchers.isMethod;
import static net.bytebuddy.matcher.ElementMatchers.isPublic;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import datadog.trace.agent.tooling.muzzle.Reference;
import datadog.trace.agent.tooling.muzzle.Reference.Flag;
import datadog.trace.agent.tooling.muzzle.Reference.Source;
import datadog.trace.agent.tooling.muzzle.ReferenceMatcher;

import java.util.Collections;
import java.util.Map;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * The class is final and keeps only one piece of its own state: the cached reference matcher.
 * PACKAGE, used to build the advice class name, and helperClassNames(), passed to the matcher, are
 * not declared here, so both come from AbstractWebfluxInstrumentation or its supertypes. The type
 * names are written as strings throughout, not class literals, so this class can be loaded and
 * matched without loading the Spring or Reactor classes it names. Each overridden method returns a
 * value computed from constants, apart from getInstrumentationMuzzle, which caches its result.
 */
public final class DispatcherHandlerInstrumentation
    extends AbstractWebfluxInstrumentation {

  /**
   * Stays null until the first call to getInstrumentationMuzzle, which builds the matcher and
   * stores it here. Every later call returns that same stored instance, so the long reference
   * array is built at most once per instance of this class. Both the read and the write happen
   * inside the synchronized method, so two threads calling it at the same time cannot both see
   * null and build two matchers. The volatile modifier adds visibility of the stored reference on
   * top of that lock.
   */
  private volatile ReferenceMatcher instrumentationMuzzle = null;

  /**
   * Takes no arguments and does nothing beyond the implicit superclass constructor call. The
   * matcher field starts as null, so constructing an instance does no reference building; that
   * work waits until getInstrumentationMuzzle is first called.
   */
  public DispatcherHandlerInstrumentation() {}

  /**
   * Matches on the exact fully qualified name of the type being examined. The named matcher
   * compares only the type's own name, so a subclass of DispatcherHandler with a different name
   * does not match here. Its handle method is then left alone by this instrumentation unless it is
   * matched some other way. Passing the name as a string, rather than a class reference, means the
   * Spring class does not have to be on the agent's classpath for this matcher to be built.
   */
  @Override
  public ElementMatcher<TypeDescription> typeMatcher() {
    return named("org.springframework.web.reactive.DispatcherHandler");
  }

  /**
   * Returns a map from a method matcher to the fully qualified name of the advice class to apply
   * to the methods it matches. The wildcard key type lets a matcher built by chaining
   * ElementMatchers calls be used as the key without a cast. Only methods of types accepted by
   * typeMatcher are tested against this map's key, so the two methods together narrow the target
   * to one method on one class.
   */
  @Override
  public Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
    // Matches only a public method named handle that takes exactly one argument of type
    // ServerWebExchange. takesArguments(1) rules out overloads whose first parameter is a
    // ServerWebExchange but which take more arguments. The advice is named by a string built from
    // PACKAGE, not by a class literal. Renaming or moving DispatcherHandlerAdvice therefore needs
    // this string changed too. The source names in the reference list below also have to change
    // with it. The map holds a single matcher-to-advice pair, and Collections.singletonMap returns
    // an immutable map.
    return Collections.singletonMap(
        isMethod()
            .and(isPublic())
            .and(named("handle"))
            .and(takesArgument(0, named("org.springframework.web.server.ServerWebExchange")))
            .and(takesArguments(1)),
        PACKAGE + ".DispatcherHandlerAdvice"
    );
  }

  /**
   * Builds the ReferenceMatcher on first use and caches it in instrumentationMuzzle. The
   * synchronized modifier locks on this instance, so concurrent first calls run one after the
   * other: the first builds the matcher, and the rest find the field set and return it. The
   * matcher is built from two inputs, helperClassNames() and the reference array below, so a
   * change to either is picked up only by a newly created instance of this class, never by one
   * that has already cached its matcher.
   */
  @Override
  protected synchronized ReferenceMatcher getInstrumentationMuzzle() {
    // Null means no matcher has been built yet on this instance. Once the field is set, nothing in
    // this class resets it, so the block below runs at most once per instance and later calls skip
    // straight to the return.
    if (null == instrumentationMuzzle) {
    // Each Reference.Builder names one type, adds withSource entries, adds class flags, then adds
    // withField and withMethod entries before build(). A withSource entry pairs the name of a
    // class that uses the type with a position inside that class. A withMethod entry lists its
    // sources, then member flags, then the method name, the return type, and the parameter types,
    // all as ASM descriptors. For example, withTag is given Tracer$SpanBuilder then String,
    // String, meaning withTag(String, String) returning a SpanBuilder. Likewise "<init>" with V
    // then ServerWebExchange is a constructor taking one ServerWebExchange, and Z is boolean.
    instrumentationMuzzle = new ReferenceMatcher(
      helperClassNames(), new Reference[]{
        new Reference.Builder("java.lang.Throwable")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 6)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 19)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 53)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 47)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 52)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 16)
          .withFlag(PUBLIC)
          .build(),
        new Reference.Builder("io.opentracing.Tracer$SpanBuilder")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 31)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 33)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 32)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 34)
          .withFlag(INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 34)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "startActive",
            getType("Lio/opentracing/Scope;"),
            getType("Z"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 33), new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 32)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "withTag",
            getType("Lio/opentracing/Tracer$SpanBuilder;"),
            getType("Ljava/lang/String;"),
            getType("Ljava/lang/String;"))
          .build(),
        new Reference.Builder("io.opentracing.tag.Tags")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 31)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 59)
          .withFlag(PUBLIC)
          .withField(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 31)},
            new Flag[]{STATIC, PROTECTED_OR_HIGHER},
            "COMPONENT",
            getType("Lio/opentracing/tag/StringTag;"))
          .withField(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 59)},
            new Flag[]{STATIC, PROTECTED_OR_HIGHER},
            "ERROR",
            getType("Lio/opentracing/tag/BooleanTag;"))
          .build(),
        new Reference.Builder("java.lang.Runnable")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 50)
          .withFlag(PUBLIC)
          .build(),
        new Reference.Builder("org.springframework.web.server.ServerWebExchange")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 10)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 47)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 27)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 19)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 47)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 36)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 52)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 16)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 49)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 11)
          .withFlag(INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 27), new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 47), new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 36)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "getAttributes",
            getType("Ljava/util/Map;"))
          .build(),
        new Reference.Builder("io.opentracing.tag.BooleanTag")
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 59)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 59)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "set",
            getType("V"),
            getType("Lio/opentracing/Span;"),
            getType("Ljava/lang/Boolean;"))
          .build(),
        new Reference.Builder("java.util.Map")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 27)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 53)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 47)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 36)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 60)
          .withFlag(INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 53), new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 47)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "remove",
            getType("Ljava/lang/Object;"),
            getType("Ljava/lang/Object;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 27), new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 36)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "put",
            getType("Ljava/lang/Object;"),
            getType("Ljava/lang/Object;"),
            getType("Ljava/lang/Object;"))
          .build(),
        new Reference.Builder("java.util.function.BiConsumer")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 49)
          .withFlag(PUBLIC)
          .build(),
        new Reference.Builder("java.lang.Boolean")
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 59)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 59)},
            new Flag[]{STATIC, PROTECTED_OR_HIGHER},
            "valueOf",
            getType("Ljava/lang/Boolean;"),
            getType("Z"))
          .build(),
        new Reference.Builder("java.lang.String")
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 23)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 31)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 25)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 18)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 20)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 33)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 32)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 35)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 37)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 36)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 31)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 33)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 32)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 20)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "indexOf",
            getType("I"),
            getType("Ljava/lang/String;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 37)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "substring",
            getType("Ljava/lang/String;"),
            getType("I"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 23)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "substring",
            getType("Ljava/lang/String;"),
            getType("I"),
            getType("I"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 36), new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 32)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "isEmpty",
            getType("Z"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 37)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "replace",
            getType("Ljava/lang/String;"),
            getType("Ljava/lang/CharSequence;"),
            getType("Ljava/lang/CharSequence;"))
          .build(),
        new Reference.Builder("datadog.trace.instrumentation.springwebflux.AdviceUtils")
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 18)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 19)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 53)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 47)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 52)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 16)
          .withFlag(NON_INTERFACE)
          .withFlag(PACKAGE_OR_HIGHER)
          .withFlag(PRIVATE_OR_HIGHER)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 19), new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 52), new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 16)},
            new Flag[]{STATIC, PROTECTED_OR_HIGHER},
            "finishSpanIfPresent",
            getType("V"),
            getType("Lorg/springframework/web/server/ServerWebExchange;"),
            getType("Ljava/lang/Throwable;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 53), new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 47)},
            new Flag[]{STATIC, PRIVATE_OR_HIGHER},
            "finishSpanIfPresent",
            getType("V"),
            getType("Lio/opentracing/Span;"),
            getType("Ljava/lang/Throwable;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 18)},
            new Flag[]{STATIC, PRIVATE_OR_HIGHER},
            "parseClassName",
            getType("Ljava/lang/String;"),
            getType("Ljava/lang/Class;"))
          .build(),
        new Reference.Builder("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 47)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 6)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 19)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 11)
          .withFlag(NON_INTERFACE)
          .withFlag(PACKAGE_OR_HIGHER)
          .withFlag(PRIVATE_OR_HIGHER)
          .withField(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 19), new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 11)},
            new Flag[]{NON_STATIC, PRIVATE_OR_HIGHER},
            "exchange",
            getType("Lorg/springframework/web/server/ServerWebExchange;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 47)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "<init>",
            getType("V"),
            getType("Lorg/springframework/web/server/ServerWebExchange;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 6)},
            new Flag[]{NON_STATIC, PRIVATE_OR_HIGHER},
            "accept",
            getType("V"),
            getType("Ljava/lang/Object;"),
            getType("Ljava/lang/Throwable;"))
          .build(),
        new Reference.Builder("io.opentracing.Tracer")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 31)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 30)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 25)
          .withFlag(INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 25)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "activeSpan",
            getType("Lio/opentracing/Span;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 31)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "buildSpan",
            getType("Lio/opentracing/Tracer$SpanBuilder;"),
            getType("Ljava/lang/String;"))
          .build(),
        new Reference.Builder("java.lang.CharSequence")
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 37)
          .withFlag(PUBLIC)
          .build(),
        new Reference.Builder("java.lang.Package")
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 35)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 34)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 35)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "getName",
            getType("Ljava/lang/String;"))
          .build(),
        new Reference.Builder("io.opentracing.util.GlobalTracer")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 30)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 25)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 30), new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 25)},
            new Flag[]{STATIC, PROTECTED_OR_HIGHER},
            "get",
            getType("Lio/opentracing/Tracer;"))
          .build(),
        new Reference.Builder("reactor.core.publisher.Mono")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 49)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 50)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 50)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "doOnCancel",
            getType("Lreactor/core/publisher/Mono;"),
            getType("Ljava/lang/Runnable;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 49)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "doOnSuccessOrError",
            getType("Lreactor/core/publisher/Mono;"),
            getType("Ljava/util/function/BiConsumer;"))
          .build(),
        new Reference.Builder("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 10)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 16)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 49)
          .withFlag(NON_INTERFACE)
          .withFlag(PACKAGE_OR_HIGHER)
          .withFlag(PRIVATE_OR_HIGHER)
          .withField(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 10), new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 16)},
            new Flag[]{NON_STATIC, PRIVATE_OR_HIGHER},
            "exchange",
            getType("Lorg/springframework/web/server/ServerWebExchange;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 49)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "<init>",
            getType("V"),
            getType("Lorg/springframework/web/server/ServerWebExchange;"))
          .build(),
        new Reference.Builder("io.opentracing.tag.StringTag")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 31)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 32)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 32)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "getKey",
            getType("Ljava/lang/String;"))
          .build(),
        new Reference.Builder("org.springframework.web.reactive.function.server.ServerRequest")
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 53)
          .withFlag(INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 53)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "attributes",
            getType("Ljava/util/Map;"))
          .build(),
        new Reference.Builder("datadog.trace.context.TraceScope")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 35)
          .withFlag(INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 35)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "setAsyncPropagation",
            getType("V"),
            getType("Z"))
          .build(),
        new Reference.Builder("io.opentracing.Span")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 25)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 53)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 47)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 36)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 62)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 59)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 60)
          .withFlag(INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 60)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "log",
            getType("Lio/opentracing/Span;"),
            getType("Ljava/util/Map;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 62)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "finish",
            getType("V"))
          .build(),
        new Reference.Builder("java.lang.Object")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 9)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 6)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 18)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 27)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 53)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 47)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 36)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 10)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 11)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 18)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 60)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 18)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "getClass",
            getType("Ljava/lang/Class;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnCancel", 9), new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerOnSuccessOrError", 10), new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 11), new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 18)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "<init>",
            getType("V"))
          .build(),
        new Reference.Builder("java.lang.Class")
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 35)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 18)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 34)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 37)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 31)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 33)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 35), new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 34)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "getPackage",
            getType("Ljava/lang/Package;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 37), new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 33)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "getName",
            getType("Ljava/lang/String;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 31)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "getSimpleName",
            getType("Ljava/lang/String;"))
          .build(),
        new Reference.Builder("java.lang.StringBuilder")
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 23)
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 25)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 23), new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 25)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "append",
            getType("Ljava/lang/StringBuilder;"),
            getType("Ljava/lang/String;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 23), new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 25)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "toString",
            getType("Ljava/lang/String;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 23), new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 25)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "<init>",
            getType("V"))
          .build(),
        new Reference.Builder("io.opentracing.Scope")
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 36)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 55)
          .withSource("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 34)
          .withFlag(INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 36)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "span",
            getType("Lio/opentracing/Span;"))
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.DispatcherHandlerAdvice", 55)},
            new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
            "close",
            getType("V"))
          .build(),
        new Reference.Builder("java.util.Collections")
          .withSource("datadog.trace.instrumentation.springwebflux.AdviceUtils", 60)
          .withFlag(NON_INTERFACE)
          .withFlag(PUBLIC)
          .withMethod(
            new Source[]{new Source("datadog.trace.instrumentation.springwebflux.AdviceUtils", 60)},
            new Flag[]{STATIC, PROTECTED_OR_HIGHER},
            "singletonMap",
            getType("Ljava/util/Map;"),
            getType("Ljava/lang/Object;"),
            getType("Ljava/lang/Object;"))
          .build()
      });
    }
    // Returns the cached matcher. After the first call, every call on the same instance returns
    // the identical object, so callers may hold on to it.
    return instrumentationMuzzle;
  }
}
