/*
 * Each accepted connection gets its own pipeline of netty's object encoder and decoder and a
 * Handler sharing the server's client group and session counter. Handler adds every opened channel
 * to the group, passes each decoded message to reply, counts replies to session requests and
 * writes back any non-null reply, while an exception closes only that connection. reply copies the
 * request's requestId into its answer and returns null for anything that is not a packet or
 * carries another command, which then goes unanswered.
 */
package standin;

import com.cylazo.service.hwr.packet.DhwrPacketData;
import com.cylazo.service.hwr.packet.DhwrPacketData.DhwrCommandType;
import com.cylazo.service.hwr.packet.DhwrRecognizeResult;
import com.cylazo.service.hwr.packet.DhwrServerData.DhwrErrorCode;
import com.cylazo.service.hwr.packet.DhwrSessionResponseSet;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.serialization.ClassResolvers;
import org.jboss.netty.handler.codec.serialization.ObjectDecoder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

/**
 * Stand-in for the recognition server (hwr.service.example:6999), on netty 3 with the app's own
 * packet classes. It grants no session: a session request is refused with INVALID_KEY, a
 * recognition request gets SESSION_FAIL with its requestId, and a session end is acknowledged.
 * It keeps connections open. Run: java standin.RecognitionServer [port] (default 6999, loopback).
 */
public class RecognitionServer {
    private final ServerBootstrap bootstrap;
    private final Channel channel;
    private final ChannelGroup clients = new DefaultChannelGroup();
    private final AtomicInteger sessionRequests = new AtomicInteger();

    public RecognitionServer(int port) {
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                return Channels.pipeline(new ObjectEncoder(),
                        new ObjectDecoder(ClassResolvers.cacheDisabled(DhwrPacketData.class.getClassLoader())),
                        new Handler(clients, sessionRequests));
            }
        });
        channel = bootstrap.bind(new InetSocketAddress("127.0.0.1", port));
    }

    public int getPort() {
        return ((InetSocketAddress) channel.getLocalAddress()).getPort();
    }

    /** How many sessions were asked for (and refused) so far. */
    public int getSessionRequests() {
        return sessionRequests.get();
    }

    /** How many clients are connected now. */
    public int getConnectedClients() {
        return clients.size();
    }

    public void stop() {
        channel.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }

    /** The reply to one client packet, or null for none. */
    static DhwrPacketData reply(Object message) {
        if (!(message instanceof DhwrPacketData)) {
            return null;
        }
        DhwrPacketData reply = new DhwrPacketData();
        DhwrPacketData request = (DhwrPacketData) message;
        reply.requestId = request.requestId;
        switch (request.commandType) {
            case REQUEST_SESSION:
                DhwrSessionResponseSet session = new DhwrSessionResponseSet();
                session.errorCode = DhwrErrorCode.INVALID_KEY;
                reply.commandType = DhwrCommandType.RESULT_REQUEST_SESSION;
                reply.data = session;
                return reply;
            case SEND_RECOGNIZE_DATA:
            case SEND_RECOGNIZE_DATA_OF_RESTAPI:
                DhwrRecognizeResult result = new DhwrRecognizeResult();
                result.errorCode = DhwrErrorCode.SESSION_FAIL;
                reply.commandType = DhwrCommandType.RESULT_RECOGNIZE;
                reply.data = result;
                return reply;
            case TERMINATE_SESSION:
                reply.commandType = DhwrCommandType.RESULT_TERMINATE_SESSION;
                return reply;
            default:
                return null;
        }
    }

    private static class Handler extends SimpleChannelUpstreamHandler {
        private final ChannelGroup clients;
        private final AtomicInteger sessionRequests;

        Handler(ChannelGroup clients, AtomicInteger sessionRequests) {
            this.clients = clients;
            this.sessionRequests = sessionRequests;
        }

        @Override
        public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
            clients.add(e.getChannel());
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            DhwrPacketData reply = reply(e.getMessage());
            if (reply != null && reply.commandType == DhwrCommandType.RESULT_REQUEST_SESSION) {
                sessionRequests.incrementAndGet();
            }
            if (reply != null) {
                e.getChannel().write(reply);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            e.getChannel().close();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        RecognitionServer server = new RecognitionServer(args.length > 0 ? Integer.parseInt(args[0]) : 6999);
        System.out.println("recognition server stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
