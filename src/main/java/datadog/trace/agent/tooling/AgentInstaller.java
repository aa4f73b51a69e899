package datadog.trace.agent.tooling;

import datadog.trace.instrumentation.springwebflux.DispatcherHandlerInstrumentation;
import io.opentracing.util.GlobalTracer;
import java.lang.instrument.Instrumentation;
import net.bytebuddy.agent.builder.AgentBuilder;

/** The agent's start: the Premain-Class of the agent jar's manifest. */
public final class AgentInstaller {
  /**
   * Runs before the application's main method, so the instrumentation is in place before the
   * application loads DispatcherHandler, and the tracer before the first request.
   */
  public static void premain(final String agentArguments, final Instrumentation instrumentation) {
    // The tracer is registered before the instrumentation is installed, so no advised handle()
    // runs while GlobalTracer has no tracer.
    GlobalTracer.register(new StandInTracer());
    new DispatcherHandlerInstrumentation()
        .instrument(new AgentBuilder.Default())
        .installOn(instrumentation);
  }
}
