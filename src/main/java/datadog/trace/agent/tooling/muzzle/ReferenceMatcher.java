package datadog.trace.agent.tooling.muzzle;

import datadog.trace.agent.tooling.muzzle.Reference.Flag;
import datadog.trace.agent.tooling.muzzle.Reference.Member;
import datadog.trace.agent.tooling.muzzle.Reference.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bytebuddy.description.ByteCodeElement;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.pool.TypePool;

/**
 * Checks an instrumentation's reference list against a class loader, so that its advice is applied
 * only where every class, method and field that it uses is there as it expects.
 */
public final class ReferenceMatcher {
  private final List<String> helperClassNames;
  private final Reference[] references;

  /**
   * Compared with each Reference.className as exact strings, in the dotted form that
   * TypePool.describe also takes.
   */
  public ReferenceMatcher(final String[] helperClassNames, final Reference[] references) {
    this.helperClassNames = Arrays.asList(helperClassNames);
    this.references = references;
  }

  /**
   * Gives, one line each, what doesn't match in the class loader (null is the bootstrap loader),
   * with the sources of that reference. None means the instrumentation may apply there.
   */
  public List<String> getMismatches(final ClassLoader classLoader) {
    // Reads the class files through the loader without loading any class into the application.
    final TypePool typePool = TypePool.Default.of(classLoader);
    final List<String> mismatches = new ArrayList<>();
    for (final Reference reference : references) {
      // Helper classes ship with the agent, so the application has no say in them.
      if (helperClassNames.contains(reference.className)) {
        continue;
      }
      final TypePool.Resolution resolution = typePool.describe(reference.className);
      // An unresolved class ends its reference with this one line; its flags, methods and fields
      // are not checked.
      if (!resolution.isResolved()) {
        mismatches.add("Missing class " + reference.className + " at " + reference.sources);
        continue;
      }
      final TypeDescription type = resolution.resolve();
      // Class flags come before methods, and methods before fields, which fixes the order of the
      // lines.
      checkFlags(
          mismatches,
          reference.flags,
          type.getModifiers(),
          "class " + reference.className,
          reference.sources);
      for (final Member method : reference.methods) {
        checkMember(mismatches, "method", type, method, find(type, method, true));
      }
      for (final Member field : reference.fields) {
        checkMember(mismatches, "field", type, field, find(type, field, false));
      }
    }
    // Empty only when every reference matched or named a helper class.
    return mismatches;
  }

  private static void checkMember(
      final List<String> mismatches,
      final String kind,
      final TypeDescription type,
      final Member member,
      final ByteCodeElement found) {
    // E.g. "method java.lang.String#isEmpty ()Z".
    final String name = kind + " " + type.getName() + "#" + member.name + " " + member.descriptor;
    // Flags are checked only on a member that was found, so a missing member gives a single line.
    if (found == null) {
      mismatches.add("Missing " + name + " at " + member.sources);
    } else {
      checkFlags(mismatches, member.flags, found.getModifiers(), name, member.sources);
    }
  }

  private static void checkFlags(
      final List<String> mismatches,
      final List<Flag> flags,
      final int modifiers,
      final String name,
      final List<Source> sources) {
    // Each failing flag gives its own line, in the order the flags were added.
    for (final Flag flag : flags) {
      if (!flag.matches(modifiers)) {
        mismatches.add("Missing flag " + flag + " on " + name + " at " + sources);
      }
    }
  }

  /**
   * Looks for the member by name and descriptor on the type, then on its superclass and its
   * interfaces, since a call names the class it is made on, not the one that declares the member.
   */
  private static ByteCodeElement find(
      final TypeDescription type, final Member member, final boolean method) {
    final List<? extends ByteCodeElement> declared =
        method ? type.getDeclaredMethods() : type.getDeclaredFields();
    for (final ByteCodeElement element : declared) {
      // Methods are compared by internal name, so a constructor has to be referenced as <init>.
      if (element.getInternalName().equals(member.name)
          && element.getDescriptor().equals(member.descriptor)) {
        return element;
      }
    }
    final List<TypeDescription> parents = new ArrayList<>();
    // getSuperClass() gives null for java.lang.Object and for interfaces, which ends the climb on
    // that side.
    if (type.getSuperClass() != null) {
      parents.add(type.getSuperClass().asErasure());
    }
    parents.addAll(type.getInterfaces().asErasures());
    // The superclass line is searched in full before the interfaces, so the first match in that
    // order wins.
    for (final TypeDescription parent : parents) {
      final ByteCodeElement found = find(parent, member, method);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
