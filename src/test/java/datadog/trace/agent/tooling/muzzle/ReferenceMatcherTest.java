/*
 * Checks getMismatches against JDK classes read through the bootstrap loader (null): one reference
 * whose method is only inherited, and one that breaks a class flag, a member flag and a member's
 * existence. The expected list fixes both the wording of each mismatch and their order.
 */
package datadog.trace.agent.tooling.muzzle;

import static datadog.trace.agent.tooling.muzzle.Reference.Flag.INTERFACE;
import static datadog.trace.agent.tooling.muzzle.Reference.Flag.NON_STATIC;
import static datadog.trace.agent.tooling.muzzle.Reference.Flag.PUBLIC;
import static datadog.trace.agent.tooling.muzzle.Reference.Flag.STATIC;
import static net.bytebuddy.jar.asm.Type.getType;
import static org.junit.jupiter.api.Assertions.assertEquals;

import datadog.trace.agent.tooling.muzzle.Reference.Flag;
import datadog.trace.agent.tooling.muzzle.Reference.Source;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The rules by which a reference's methods and flags match a class. */
class ReferenceMatcherTest {

  /**
   * Every member reference shares these sources, which print as [Caller:3]; a class's own
   * withSource calls give the class line its sources.
   */
  private static final Source[] AT_LINE_3 = {new Source("Caller", 3)};

  @Test
  void findsInheritedMethodsAndReportsMissingMethodsAndFlags() {
    // With no helper names, both references are looked up. The ArrayList one yields nothing,
    // because find climbs from ArrayList through AbstractList and AbstractCollection to
    // Collection.
    final ReferenceMatcher matcher =
        new ReferenceMatcher(
            new String[0],
            new Reference[] {
              // stream() is declared on the Collection interface, not on ArrayList.
              new Reference.Builder("java.util.ArrayList")
                  .withSource("Caller", 1)
                  .withMethod(
                      AT_LINE_3, new Flag[] {NON_STATIC}, "stream", getType("Ljava/util/stream/Stream;"))
                  .build(),
              new Reference.Builder("java.lang.String")
                  .withSource("Caller", 2)
                  .withFlag(PUBLIC)
                  .withFlag(INTERFACE)
                  .withMethod(AT_LINE_3, new Flag[] {PUBLIC, STATIC}, "isEmpty", getType("Z"))
                  .withMethod(AT_LINE_3, new Flag[0], "noSuchMethod", getType("V"), getType("I"))
                  .build()
            });

    // String is public but no interface, and isEmpty is public but not static. Class flags are
    // checked before members, and members keep the order they were added in.
    assertEquals(
        Arrays.asList(
            "Missing flag INTERFACE on class java.lang.String at [Caller:2]",
            "Missing flag STATIC on method java.lang.String#isEmpty ()Z at [Caller:3]",
            "Missing method java.lang.String#noSuchMethod (I)V at [Caller:3]"),
        matcher.getMismatches(null));
  }
}
