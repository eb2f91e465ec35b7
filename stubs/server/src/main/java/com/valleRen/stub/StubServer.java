package com.valleRen.stub;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.MultipartConfigElement;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * Stands in for the ValleRen backend server: REST and STOMP (SockJS endpoint /ws) on one port of localhost,
 * on embedded Tomcat. Start: mvn -q -f stubs/server/pom.xml compile exec:java -Dexec.args=8095
 * (argument: the port, default 8095; system property stub.data: the seed file, default data.json).
 */
public class StubServer {
    private static StubState state;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8095;
        state = new StubState(System.getProperty("stub.data", "data.json"));

        Tomcat tomcat = new Tomcat();
        tomcat.setPort(port);
        tomcat.setBaseDir(Files.createTempDirectory("valleren-stub").toString());
        tomcat.getConnector();
        Context context = tomcat.addContext("", new File(tomcat.getServer().getCatalinaBase(), "webapps").getAbsolutePath());
        new File(context.getDocBase()).mkdirs();
        context.addServletContainerInitializer(new WsSci(), null);

        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(Config.class);
        Wrapper dispatcher = Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(spring));
        dispatcher.setLoadOnStartup(1);
        dispatcher.setAsyncSupported(true);
        dispatcher.setMultipartConfigElement(new MultipartConfigElement(""));
        context.addServletMappingDecoded("/", "dispatcher");

        tomcat.start();
        System.out.println("ValleRen backend stand-in listening on http://localhost:" + port);
        tomcat.getServer().await();
    }

    @Configuration
    @EnableWebMvc
    @EnableWebSocketMessageBroker
    public static class Config implements WebSocketMessageBrokerConfigurer {

        @Bean
        public ApiController apiController(SimpMessagingTemplate brokerMessagingTemplate) {
            return new ApiController(state, brokerMessagingTemplate);
        }

        @Bean
        public StandardServletMultipartResolver multipartResolver() {
            return new StandardServletMultipartResolver();
        }

        @Override
        public void registerStompEndpoints(StompEndpointRegistry registry) {
            registry.addEndpoint("/ws").setAllowedOriginPatterns("*").withSockJS();
        }

        @Override
        public void configureMessageBroker(MessageBrokerRegistry registry) {
            registry.enableSimpleBroker("/user", "/exchange");
            registry.setUserDestinationPrefix("/nouser/");
        }

        /** A CONNECT must carry the token of a signed-in session in its "token" header. */
        @Override
        public void configureClientInboundChannel(ChannelRegistration registration) {
            registration.interceptors(new ChannelInterceptor() {
                @Override
                public Message<?> preSend(Message<?> message, MessageChannel channel) {
                    StompHeaderAccessor accessor = StompHeaderAccessor.wrap(message);
                    if (StompCommand.CONNECT.equals(accessor.getCommand())) {
                        StubState.Session session = state.session(accessor.getFirstNativeHeader("token"));
                        if (session == null || session.kicked) {
                            throw new MessagingException("CONNECT refused: no valid token");
                        }
                    }
                    return message;
                }
            });
        }
    }
}
