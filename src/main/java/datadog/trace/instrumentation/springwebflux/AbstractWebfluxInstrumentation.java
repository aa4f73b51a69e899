package datadog.trace.instrumentation.springwebflux;

import datadog.trace.agent.tooling.Instrumenter;

/**
 * The base of the Spring WebFlux instrumentations: the package their advice is named from, and the
 * helper classes that the advice uses, which ship with the agent rather than the application.
 */
public abstract class AbstractWebfluxInstrumentation extends Instrumenter {

  public static final String PACKAGE = "datadog.trace.instrumentation.springwebflux";

  /**
   * A new array on each call; each entry is PACKAGE plus a simple name, e.g. PACKAGE +
   * ".AdviceUtils".
   */
  public String[] helperClassNames() {
    return new String[] {
      PACKAGE + ".AdviceUtils",
      PACKAGE + ".DispatcherHandlerOnSuccessOrError",
      PACKAGE + ".DispatcherHandlerOnCancel"
    };
  }
}
