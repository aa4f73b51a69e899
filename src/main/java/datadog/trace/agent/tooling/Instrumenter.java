package datadog.trace.agent.tooling;

import datadog.trace.agent.tooling.muzzle.ReferenceMatcher;

import java.util.Map;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * The base of an instrumentation: the types it picks, the advice class applied to the methods that
 * each method matcher selects, and the reference list of what that advice uses.
 */
public abstract class Instrumenter {

  public abstract ElementMatcher<TypeDescription> typeMatcher();

  /**
   * Each key selects methods of a picked type; its value is the name of the advice class applied
   * to them.
   */
  public abstract Map<? extends ElementMatcher<? super MethodDescription>, String> transformers();

  protected abstract ReferenceMatcher getInstrumentationMuzzle();

  /**
   * Adds this instrumentation to the agent builder. The reference list is checked only for the
   * types that typeMatcher() picks, against the class loader that defines each of them, and the
   * advice goes in only where nothing mismatches; elsewhere the type is left as it is.
   */
  public AgentBuilder instrument(final AgentBuilder agentBuilder) {
    // The advice classes are part of the agent, not of the application that loads the type.
    AgentBuilder.Transformer.ForAdvice advice =
        new AgentBuilder.Transformer.ForAdvice().include(Instrumenter.class.getClassLoader());
    // Every entry adds its advice to the same transformer, so one type's methods may take several
    // advice classes.
    for (final Map.Entry<? extends ElementMatcher<? super MethodDescription>, String> transformer :
        transformers().entrySet()) {
      advice = advice.advice(transformer.getKey(), transformer.getValue());
    }
    // typeMatcher() comes first, so the reference check, which reads class files through the
    // loader, runs only for the types it picks.
    return agentBuilder
        .type(
            (typeDescription, classLoader, module, classBeingRedefined, protectionDomain) ->
                typeMatcher().matches(typeDescription)
                    && getInstrumentationMuzzle().getMismatches(classLoader).isEmpty())
        .transform(advice);
  }
}
