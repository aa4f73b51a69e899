package example;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;
import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServer;

/**
 * An example WebFlux application, the host a user would attach the agent to: functional routes
 * behind the DispatcherHandler of an @EnableWebFlux context, served by reactor-netty at 127.0.0.1
 * on the port given as its one argument.
 */
@Configuration
@EnableWebFlux
public class ExampleApp {

  @Bean
  public RouterFunction<ServerResponse> routes() {
    // One route per way the tests see a request end: a body, an error ("boom"), and a Mono that
    // never ends.
    return RouterFunctions.route()
        .GET("/hello", request -> ServerResponse.ok().bodyValue("hello\n"))
        .GET("/fail", request -> Mono.error(new IllegalStateException("boom")))
        .GET("/never", request -> Mono.never())
        .build();
  }

  public static void main(final String[] args) {
    // WebHttpHandlerBuilder takes the context's DispatcherHandler, unlike
    // RouterFunctions.toHttpHandler, which would bypass it.
    final AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(ExampleApp.class);
    // args[0] must be a port number, else main fails before binding; block() on onDispose() keeps
    // main running until the server is disposed.
    HttpServer.create()
        .host("127.0.0.1")
        .port(Integer.parseInt(args[0]))
        .handle(new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.applicationContext(context).build()))
        .bindNow()
        .onDispose()
        .block();
  }
}
