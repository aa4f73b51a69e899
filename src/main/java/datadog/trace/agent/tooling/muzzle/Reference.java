package datadog.trace.agent.tooling.muzzle;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bytebuddy.jar.asm.Type;

/**
 * One class that an instrumentation's advice or helpers use: where it is used (the sources), the
 * flags the class must have, and the methods and fields it must hold, each with its own sources
 * and flags.
 */
public final class Reference {
  final String className;
  final List<Source> sources;
  final List<Flag> flags;
  final List<Member> methods;
  final List<Member> fields;

  /**
   * The builder's lists are taken as they are, not copied, so anything added to the builder after
   * build() also shows in this reference.
   */
  private Reference(final Builder builder) {
    className = builder.className;
    sources = builder.sources;
    flags = builder.flags;
    methods = builder.methods;
    fields = builder.fields;
  }

  /** A line of a class that makes a reference. */
  public static final class Source {
    private final String name;
    private final int line;

    public Source(final String name, final int line) {
      this.name = name;
      this.line = line;
    }

    @Override
    public String toString() {
      // Gives, e.g., "Caller:3", the form in which the mismatch lines show their sources.
      return name + ":" + line;
    }
  }

  /**
   * What a class or member must be. The *_OR_HIGHER flags give the least visibility that the
   * referring code needs; each flag is a set of modifier bits that must, or must not, be there.
   */
  public enum Flag {
    PUBLIC(Modifier.PUBLIC, true),
    PROTECTED_OR_HIGHER(Modifier.PUBLIC | Modifier.PROTECTED, true),
    /**
     * Matches any modifiers without the private bit, that is public, protected or package access.
     */
    PACKAGE_OR_HIGHER(Modifier.PRIVATE, false),
    /**
     * No bits, so (modifiers & 0) != 0 is always false, as present asks, and this flag matches
     * every member.
     */
    PRIVATE_OR_HIGHER(0, false),
    STATIC(Modifier.STATIC, true),
    NON_STATIC(Modifier.STATIC, false),
    INTERFACE(Modifier.INTERFACE, true),
    NON_INTERFACE(Modifier.INTERFACE, false);

    private final int bits;
    private final boolean present;

    Flag(final int bits, final boolean present) {
      this.bits = bits;
      this.present = present;
    }

    boolean matches(final int modifiers) {
      // E.g. public static, 0x9, against STATIC (0x8): (0x9 & 0x8) != 0 is true, as present asks,
      // so it matches.
      return ((modifiers & bits) != 0) == present;
    }
  }

  /** A method or field of the referenced class, found by its name and descriptor. */
  static final class Member {
    final List<Source> sources;
    final List<Flag> flags;
    final String name;
    final String descriptor;

    Member(final Source[] sources, final Flag[] flags, final String name, final String descriptor) {
      this.sources = Arrays.asList(sources);
      this.flags = Arrays.asList(flags);
      this.name = name;
      this.descriptor = descriptor;
    }
  }

  /** Collects a reference as the reference list is written, one use after another. */
  public static class Builder {
    private final String className;
    private final List<Source> sources = new ArrayList<>();
    private final List<Flag> flags = new ArrayList<>();
    private final List<Member> methods = new ArrayList<>();
    private final List<Member> fields = new ArrayList<>();

    public Builder(final String className) {
      this.className = className;
    }

    public Builder withSource(final String sourceName, final int line) {
      sources.add(new Source(sourceName, line));
      return this;
    }

    public Builder withFlag(final Flag flag) {
      flags.add(flag);
      return this;
    }

    public Builder withMethod(
        final Source[] sources,
        final Flag[] flags,
        final String name,
        final Type returnType,
        final Type... parameterTypes) {
      methods.add(
          new Member(sources, flags, name, Type.getMethodDescriptor(returnType, parameterTypes)));
      return this;
    }

    public Builder withField(
        final Source[] sources, final Flag[] flags, final String name, final Type fieldType) {
      // A field has a type descriptor only, e.g. "Z" for a boolean.
      fields.add(new Member(sources, flags, name, fieldType.getDescriptor()));
      return this;
    }

    public Reference build() {
      return new Reference(this);
    }
  }
}
