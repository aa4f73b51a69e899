package datadog.trace.agent.tooling.muzzle;

import java.util.Arrays;
import java.util.List;

/**
 * Checks an instrumentation's reference list against a class loader, so that its advice is applied
 * only where every class, method and field that it uses is there as it expects.
 */
public final class ReferenceMatcher {
  private final List<String> helperClassNames;
  private final Reference[] references;

  public ReferenceMatcher(final String[] helperClassNames, final Reference[] references) {
    this.helperClassNames = Arrays.asList(helperClassNames);
    this.references = references;
  }
}
