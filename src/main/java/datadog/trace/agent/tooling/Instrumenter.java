package datadog.trace.agent.tooling;

import datadog.trace.agent.tooling.muzzle.ReferenceMatcher;

import java.util.Map;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * The base of an instrumentation: the types it picks, the advice class applied to the methods that
 * each method matcher selects, and the reference list of what that advice uses.
 */
public abstract class Instrumenter {

  public abstract ElementMatcher<TypeDescription> typeMatcher();

  public abstract Map<? extends ElementMatcher<? super MethodDescription>, String> transformers();

  protected abstract ReferenceMatcher getInstrumentationMuzzle();
}
